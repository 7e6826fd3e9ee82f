/*
 * Classifies text by asking each WordBag in a list for the probability of the message and taking
 * the highest score, then wraps the outcome in a ClassResult. For non-recipe input, a weak best
 * score is relabelled as page copy. The bag list is the only state: getWordBag looks a bag up by
 * its category, and Externalizable writes and reads the list as a count followed by each bag
 * object.
 */
package com.tormedor.bbn;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Classifier implements Externalizable {

    private static final long serialVersionUID = 7987755675063527824L;

    final ArrayList<WordBag> m_wordBags;

    public Classifier() {
        m_wordBags = new ArrayList<>();
    }

    // Keeps the given list itself rather than a copy, so later changes the caller makes to it are
    // seen here.
    public Classifier(ArrayList<WordBag> bags) {
        m_wordBags = bags;
    }

    // Because the comparison is strict, ties go to the earlier bag, and if no bag scores above 0
    // the result is UNKNOWN with confidence 0. For example, with isRecipe false and a best score
    // of 0.3, the result is NON_ENTITY at 0.7.
    public ClassResult classify(String message, boolean isRecipe)
    {
        float bestConfidence = 0f;
        WordBag bestBag = null;
        ClassResult.CLASSES classification = ClassResult.CLASSES.UNKNOWN;
        for (WordBag wordBag : m_wordBags) {
            float confidence = wordBag.getMessageProbability(message, isRecipe);
            if (confidence > bestConfidence) {
                bestBag = wordBag;
                bestConfidence = confidence;
            }
        }
        if (bestBag != null) {
            classification = bestBag.getClassification();
        }
        // If we don't have a really good confidence for any part, assume it's generic 'copy'.
        if (!isRecipe && bestConfidence < .4f) {
            classification = ClassResult.CLASSES.NON_ENTITY;
            bestConfidence = 1f - bestConfidence;
        }

        return new ClassResult(message, classification, bestConfidence);
    }

    public WordBag getWordBag(ClassResult.CLASSES classification) {
        for (WordBag item : m_wordBags) {
            if (item.getClassification() == classification) {
                return item;
            }
        }

        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Appends to the list the constructor created, so it expects a fresh instance made by the
        // public no-argument constructor, which Externalizable requires.
        int count = in.readInt();
        for (int i=0; i<count; i++) {
            m_wordBags.add( (WordBag) in.readObject());
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        int count = m_wordBags.size();
        out.writeInt(count);

        for (WordBag item : m_wordBags)
        {
            out.writeObject(item);
        }
    }
}
