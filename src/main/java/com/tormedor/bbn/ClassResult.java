/*
 * Holds one classified piece of text: the text, a category from the nested CLASSES enum, a
 * confidence, a string id, an ordinal and a hash. CLASSES pairs each category with a fixed integer
 * and a constant name, so it can be rebuilt from either, falling back to UNKNOWN; it also gives a
 * display label. isRecipePart and isIngOrStep split the categories into recipe parts and
 * everything else, and getRecipePartConfidence uses that split to turn the stored confidence into
 * a confidence of being a recipe part.
 */
package com.tormedor.bbn;

import java.util.UUID;

@SuppressWarnings("unused")
public class ClassResult implements Cloneable {

    /**
     * The six values after UNKNOWN and NON_ENTITY are recipe parts, and the values from ALCOHOL on
     * are grocery categories; each carries an integer equal to its declaration position, 0 to 32.
     */
    public enum CLASSES
    {
        UNKNOWN(0),
        ING_HEADER(1),
        INGREDIENTS(2),
        NON_ENTITY(3),
        PREPTIME_YIELD(4),
        STEP_HEADER(5),
        STEPS(6),
        TITLES(7),
        ALCOHOL(8),
        BABY(9),
        BAKERY(10),
        BAKING_NEEDS(11),
        BREAKFAST(12),
        CANNED_GOODS(13),
        CLEANING_HOME(14),
        CHEESE(15),
        CONDIMENTS(16),
        DAIRY(17),
        DELI(18),
        FROZEN(19),
        INTERNATIONAL(20),
        JUICE_DRINKS(21),
        MEAT(22),
        PAPER_GOODS(23),
        PASTA_GRAINS(24),
        PERSONAL_CARE_PHARMACY(25),
        PET_CARE(26),
        PRODUCE(27),
        SCHOOL_OFFICE_SUPPLIES(28),
        SEAFOOD(29),
        SNACKS(30),
        SOUPS(31),
        SPICES(32),
        ;

        /**
         * Boxed so that fromValue can compare it with Integer.equals; toValue and fromValue use
         * this stored number, not ordinal().
         */
        private final Integer m_nValue;

        CLASSES(int value) {
            m_nValue = value;
        }

        /**
         * Scans every value in turn; a null or unmatched number, such as 99, yields UNKNOWN
         * instead of an exception.
         */
        public static CLASSES fromValue(Integer value){
            if (null != value) {
                for (CLASSES i : CLASSES.values()) {
                    if (i.m_nValue.equals(value)) { return i; }
                }
            }
            return getDefault();
        }

        /**
         * Matches against toConstant, not the display label, and is case-sensitive: "DAIRY" gives
         * DAIRY, while "Dairy" or null gives UNKNOWN.
         */
        public static CLASSES fromString(String value){
            if (null != value) {
                for (CLASSES i : CLASSES.values()) {
                    if (i.toConstant().equals(value)) { return i; }
                }
            }
            return getDefault();
        }

        /**
         * Auto-unboxes the stored Integer; for example, DAIRY gives 17.
         */
        public int toValue() { return m_nValue; }

        public static CLASSES getDefault() { return UNKNOWN; }

        /**
         * UNKNOWN has no case of its own, so it reaches the trailing "Unknown". Labels such as
         * "Juice/Drinks" cannot be fed back into fromString, which expects the constant form.
         */
        @Override
        public String toString() {
            switch(this) {
                case ING_HEADER: return "Ingredient Header";
                case INGREDIENTS: return "Ingredient";
                case PREPTIME_YIELD: return "Preptime-Yield";
                case STEP_HEADER: return "Step Header";
                case STEPS: return "Step";
                case TITLES: return "Title";
                case NON_ENTITY: return "Article Copy";

                case ALCOHOL: return "Alcohol";
                case BABY: return "Baby";
                case BAKERY: return "Bakery";
                case BAKING_NEEDS: return "Baking Needs";
                case BREAKFAST: return "Breakfast";
                case CANNED_GOODS: return "Canned Goods";
                case CLEANING_HOME: return "Cleaning & Home";
                case CHEESE: return "Cheese";
                case CONDIMENTS: return "Condiments";
                case DAIRY: return "Dairy";
                case DELI: return "Deli";
                case FROZEN: return "Frozen";
                case INTERNATIONAL: return "International";
                case JUICE_DRINKS: return "Juice/Drinks";
                case MEAT: return "Meat";
                case PAPER_GOODS: return "Paper Goods";
                case PASTA_GRAINS: return "Pasta/Grains";
                case PERSONAL_CARE_PHARMACY: return "Personal Care & Pharmacy";
                case PET_CARE: return "Pet Care";
                case PRODUCE: return "Produce";
                case SCHOOL_OFFICE_SUPPLIES: return "School & Office Supplies";
                case SEAFOOD: return "Seafood";
                case SNACKS: return "Nuts/Dried Fruit/Jellies/Snacks";
                case SOUPS: return "Soups";
                case SPICES: return "Spices";
            }
            return "Unknown";
        }

        /**
         * fromString relies on these strings, so a new enum value needs a case here; otherwise it
         * is written as "UNKNOWN" and read back as UNKNOWN.
         */
        public String toConstant() {
            switch(this) {
                case ING_HEADER: return "ING_HEADER";
                case INGREDIENTS: return "INGREDIENTS";
                case PREPTIME_YIELD: return "PREPTIME_YIELD";
                case STEP_HEADER: return "STEP_HEADER";
                case STEPS: return "STEPS";
                case TITLES: return "TITLES";
                case NON_ENTITY: return "NON_ENTITY";

                case ALCOHOL: return "ALCOHOL";
                case BABY: return "BABY";
                case BAKERY: return "BAKERY";
                case BAKING_NEEDS: return "BAKING_NEEDS";
                case BREAKFAST: return "BREAKFAST";
                case CANNED_GOODS: return "CANNED_GOODS";
                case CLEANING_HOME: return "CLEANING_HOME";
                case CHEESE: return "CHEESE";
                case CONDIMENTS: return "CONDIMENTS";
                case DAIRY: return "DAIRY";
                case DELI: return "DELI";
                case FROZEN: return "FROZEN";
                case INTERNATIONAL: return "INTERNATIONAL";
                case JUICE_DRINKS: return "JUICE_DRINKS";
                case MEAT: return "MEAT";
                case PAPER_GOODS: return "PAPER_GOODS";
                case PASTA_GRAINS: return "PASTA_GRAINS";
                case PERSONAL_CARE_PHARMACY: return "PERSONAL_CARE_PHARMACY";
                case PET_CARE: return "PET_CARE";
                case PRODUCE: return "PRODUCE";
                case SCHOOL_OFFICE_SUPPLIES: return "SCHOOL_OFFICE_SUPPLIES";
                case SEAFOOD: return "SEAFOOD";
                case SNACKS: return "SNACKS";
                case SOUPS: return "SOUPS";
                case SPICES: return "SPICES";
            }
            return "UNKNOWN";
        }

    }

    private String  m_strText;
    /**
     * -1 means no ordinal has been assigned; only setOrdinal and the copy constructor change it.
     */
    private int     m_nOrdinal = -1;
    private CLASSES m_Class;
    private float   m_fConfidence;
    /**
     * Either a random UUID string or a caller-supplied string stored as given, so results built
     * with the same string share an id.
     */
    private String  m_strId;
    /**
     * Stays null unless it is set by the five-argument constructor, the copy constructor or
     * setHash.
     */
    private String  m_hash;

    /**
     * Each result built here gets a fresh random id, so two results with the same text and class
     * still differ by id; ordinal stays -1 and hash stays null.
     */
    public ClassResult(String text, CLASSES classification, float confidence)
    {
        m_strText = text;
        m_Class = classification;
        m_fConfidence = confidence;
        m_strId = UUID.randomUUID().toString();
    }

    /**
     * Uses the supplied id unchanged instead of generating one; hash stays null and ordinal stays
     * -1.
     */
    public ClassResult(String text, CLASSES classification, float confidence, String strId)
    {
        m_strText = text;
        m_Class = classification;
        m_fConfidence = confidence;
        m_strId = strId;
    }

    /**
     * Copies every field, ordinal and hash included, so the copy keeps the same id; call
     * generateNewId afterwards if the two must differ.
     */
    public ClassResult(ClassResult other)
    {
        m_strText = other.m_strText;
        m_Class = other.m_Class;
        m_fConfidence = other.m_fConfidence;
        m_strId = other.m_strId;
        m_nOrdinal = other.m_nOrdinal;
        m_hash = other.m_hash;
    }

    /**
     * Like the id-taking constructor, but it also stores a hash; the ordinal is still left at -1.
     */
    public ClassResult(String text, CLASSES  classification, float confidence, String grpId, String hash)
    {
        m_strText = text;
        m_Class = classification;
        m_fConfidence = confidence;
        m_strId = grpId;
        m_hash = hash;
    }

    public void setId(String strId) {
        m_strId = strId;
    }

    public String getId() {
        return m_strId;
    }

    /**
     * Replaces the group id with a fresh random one.
     */
    public void generateNewId() {
        m_strId = UUID.randomUUID().toString();
    }

    public void setOrdinal(int nOrdinal) {
        m_nOrdinal = nOrdinal;
    }

    public int getOrdinal() {
        return m_nOrdinal;
    }

    public void setText(String strText) {
        m_strText = strText;
    }
    public String getText() {
        return m_strText;
    }

    public void setClassification(CLASSES classification) {
        m_Class = classification;
    }
    public CLASSES getClassification() {
        return m_Class;
    }
    public String getClassificationString() { return m_Class.toString(); }

    public void setConfidence(float confidence) {
        m_fConfidence = confidence;
    }
    public float getConfidence() { return m_fConfidence; }
    /**
     * Turns the stored confidence into a probability of being a recipe part: a STEPS result at 0.8
     * gives 0.8, while a NON_ENTITY result at 0.8 gives 1 - 0.8 = 0.2. This assumes the confidence
     * lies between 0 and 1.
     */
    public float getRecipePartConfidence() {
        if (isRecipePart())
            return getConfidence();
        return 1.0f - getConfidence();
    }

    public String getHash() { return m_hash; }
    public void setHash(String hash) { m_hash = hash; }

    /**
     * True only for the six recipe categories, titles and prep time included; UNKNOWN, page copy
     * and every grocery category return false, as would any value added later without a case here.
     */
    public boolean isRecipePart() {
        switch(m_Class) {
            case ING_HEADER:
            case INGREDIENTS:
            case PREPTIME_YIELD:
            case STEPS:
            case STEP_HEADER:
            case TITLES:
                return true;

            case UNKNOWN:
            case NON_ENTITY:
            case ALCOHOL:
            case BABY:
            case BAKERY:
            case BAKING_NEEDS:
            case BREAKFAST:
            case CANNED_GOODS:
            case CLEANING_HOME:
            case CHEESE:
            case CONDIMENTS:
            case DAIRY:
            case DELI:
            case FROZEN:
            case INTERNATIONAL:
            case JUICE_DRINKS:
            case MEAT:
            case PAPER_GOODS:
            case PASTA_GRAINS:
            case PERSONAL_CARE_PHARMACY:
            case PET_CARE:
            case PRODUCE:
            case SCHOOL_OFFICE_SUPPLIES:
            case SEAFOOD:
            case SNACKS:
            case SOUPS:
            case SPICES:
            default:
                return false;
        }
    }

    /**
     * Narrower than isRecipePart: only ingredients, steps and their headers count, so TITLES and
     * PREPTIME_YIELD return false here.
     */
    public boolean isIngOrStep() {
        switch(m_Class) {
            case ING_HEADER:
            case INGREDIENTS:
            case STEPS:
            case STEP_HEADER:
                return true;

            case UNKNOWN:
            case PREPTIME_YIELD:
            case NON_ENTITY:
            case TITLES:
            case ALCOHOL:
            case BABY:
            case BAKERY:
            case BAKING_NEEDS:
            case BREAKFAST:
            case CANNED_GOODS:
            case CLEANING_HOME:
            case CHEESE:
            case CONDIMENTS:
            case DAIRY:
            case DELI:
            case FROZEN:
            case INTERNATIONAL:
            case JUICE_DRINKS:
            case MEAT:
            case PAPER_GOODS:
            case PASTA_GRAINS:
            case PERSONAL_CARE_PHARMACY:
            case PET_CARE:
            case PRODUCE:
            case SCHOOL_OFFICE_SUPPLIES:
            case SEAFOOD:
            case SNACKS:
            case SOUPS:
            case SPICES:
            default:
                return false;
        }
    }
}
