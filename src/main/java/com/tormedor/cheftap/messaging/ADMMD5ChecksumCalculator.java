package com.tormedor.cheftap.messaging;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The MD5 checksum of an ADM message's data, as ADM sends it in "adm_message_md5": the pairs
 * "key:value" in key order, joined with ",", hashed and Base64 encoded.
 */
public class ADMMD5ChecksumCalculator
{
	public String calculateChecksum(Map<String, String> data)
	{
		SortedMap<String, String> sorted = new TreeMap<>(data);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append(',');
			}
			sb.append(entry.getKey()).append(':').append(entry.getValue());
		}
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
