package com.tormedor.cheftap.utils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.logging.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeTextUtils {

    private static final String LOG_TAG = "RecipeTextUtils";

    public static String sanitizeLine(String input) {
        if (input == null) {
            return "";
        }

        input = input.replaceAll("", "");

        StringBuilder sb = new StringBuilder();

        // attempt to sanitize
        char c;
        int i;
        for (i=0; i<input.length(); i++) {
            c = input.charAt(i);
            if (c >= 0xD800 && c <= 0xDBFF && (i+1) < input.length()) {
                Log.i(LOG_TAG, "Sanitizer skipping characters " + ((int)c) + " and " + ((int)input.charAt(i+1)));
                i += 1;
                continue;
            } else if (c >= 0xD800 && c <= 0xDBFF) {
                Log.i(LOG_TAG, "Sanitizer skipping character " + ((int)c));
                continue;
            }
            if ((c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
                sb.append(c);
            } else {
                if (c == '\t' || c == '\n') {
                    sb.append(" ");
                } else {
                    Log.i(LOG_TAG, "Sanitizer skipping character " + ((int) c));
                }
            }
        }
        return sb.toString();
    }

    public static String sanitizeText(String input) {
        if (input == null) {
            return "";
        }

        input = input.replaceAll("", "");

        StringBuilder sb = new StringBuilder();

        // attempt to sanitize
        char c;
        int i;
        for (i=0; i<input.length(); i++) {
            c = input.charAt(i);
            if (c >= 0xD800 && c <= 0xDBFF && (i+1) < input.length()) {
                Log.i(LOG_TAG, "Sanitizer skipping characters " + ((int)c) + " and " + ((int)input.charAt(i+1)));
                i += 1;
                continue;
            } else if (c >= 0xD800 && c <= 0xDBFF) {
                Log.i(LOG_TAG, "Sanitizer skipping character " + ((int)c));
                continue;
            }
            if ((c == '\t' || c == '\n') || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
                sb.append(c);
            } else {
                Log.i(LOG_TAG, "Sanitizer skipping character " + ((int) c));
            }
        }
        return sb.toString();
    }

    public static String stripWhitespace(String input) {
        input = input.replaceAll("\n", "");
        input = input.replaceAll("\t", "");
        input = input.replaceAll("", " ");

        return input.trim();
    }

    private static byte[] getHash(String str) {
        MessageDigest digest;
        byte[] hash = new byte[0];
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            hash = digest.digest(str.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "", e);
        }
        return hash;
    }

    private static String bin2hex(byte[] bytes) {
        return String.format("%0" + (bytes.length*2) + "x", new BigInteger(1, bytes)).toLowerCase();
    }

    public static String toHash(String str) {
        return bin2hex(getHash(str));
    }

    /**
     * Serialize a classifier result as a JSON object
     */
    public static JSONObject toJsonClassResult(ClassResult results) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("text", results.getText());
        obj.put("class", results.getClassification().toConstant());
        obj.put("confidence", results.getConfidence());
        obj.put("ordinal", results.getOrdinal());
        obj.put("", results.getId());

        return obj;
    }

    public static JSONArray toJsonClassResults(ArrayList<ClassResult> results) throws JSONException {
        JSONArray arr = new JSONArray();

        if (results != null) {
            for (ClassResult classResult : results) {
                JSONObject obj = toJsonClassResult(classResult);
                arr.put(obj);
            }
        }

        return arr;
    }

    public static ClassResult fromJsonClassResult(JSONObject obj) throws JSONException {
        ClassResult res = new ClassResult(obj.getString("text"),
                ClassResult.CLASSES.valueOf(obj.getString("class").toUpperCase()),
                (float)obj.getDouble("confidence"),
                obj.getString(""));

        res.setOrdinal(obj.getInt("ordinal"));
        return res;
    }

    public static ArrayList<ClassResult> fromJsonClassResults(JSONArray arr) throws JSONException {
        ArrayList<ClassResult> objs = new ArrayList<>();

        for (int i = 0; i < arr.length(); i++) {
            objs.add(fromJsonClassResult(arr.getJSONObject(i)));
        }

        return objs;
    }
}
