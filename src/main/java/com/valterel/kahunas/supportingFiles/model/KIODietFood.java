/*
 * Holds one food with its macros kept as text and turns them into numbers when asked. Every number
 * goes through value, which tries the default_ text first and the plain field second, and gives 0
 * when neither parses. getCalories_2 works calories out from the macros alone. calculateMacros
 * reads editedWeight and fills the other four edited fields, so editedWeight must be set before
 * the call for the results to reflect it.
 */
package com.valterel.kahunas.supportingFiles.model;

/**
 * A food of a plan, a log or the food search. The default_ values are the macros of one serving of
 * default_metric_serving_amount; the edited values are those macros scaled to editedWeight.
 */
public class KIODietFood {
    private String food_id;
    private String name;
    private String calories;
    private String protein;
    private String carbohydrate;
    private String fat;
    private String default_calories;
    private String default_protein;
    private String default_carbohydrate;
    private String default_fat;
    private String weight;
    private String number_of_units;
    private String serving_description;
    private String default_metric_serving_amount;
    private String default_metric_serving_unit;
    private String metric_serving_amount;
    /**
     * The edited values are transient, so Gson, which ApiHelper uses to build request bodies,
     * leaves them out. They stay null until calculateMacros or a setter fills them.
     */
    private transient Float editedWeight;
    private transient Float editedCalories;
    private transient Float editedProtein;
    private transient Float editedCarbs;
    private transient Float editedFat;

    public String foodId() { return food_id; }

    public String defaultServingUnit() {
        // Falls back to serving_description when no metric unit is given, so the result may be a
        // description rather than a unit.
        return default_metric_serving_unit != null ? default_metric_serving_unit : serving_description;
    }

    /** The amount the plan or the log gives, in the default serving unit. */
    public String selectedAmount() { return weight != null ? weight : number_of_units; }

    /** Calories worked out from the macros: 4 per gram of protein and carbohydrate, 9 per gram of fat. */
    public Float getCalories_2() {
        // Math.round gives a whole number before the cast. For example, protein 20, carbohydrate
        // 30 and fat 5 give 80 + 120 + 45 = 245. A macro whose two texts both fail to parse counts
        // as 0.
        return (float) Math.round(value(default_protein, protein) * 4 + value(default_carbohydrate, carbohydrate) * 4
                + value(default_fat, fat) * 9);
    }

    /** Scales the serving's macros to editedWeight. */
    public void calculateMacros() {
        // The base is the amount that the default macros are for. It is the default metric serving
        // amount, else weight, else number_of_units. Missing or unparseable text gives 0.
        String baseText = default_metric_serving_amount != null ? default_metric_serving_amount
                : weight != null ? weight : number_of_units;
        float base = value(baseText, null);
        // A missing editedWeight or a zero base keeps the ratio at 1, so the serving's own values
        // come back instead of a division by zero. With a base of 100 and an editedWeight of 200,
        // the ratio is 2.
        float ratio = editedWeight == null || base == 0f ? 1f : editedWeight / base;
        editedProtein = value(default_protein, protein) * ratio;
        editedCarbs = value(default_carbohydrate, carbohydrate) * ratio;
        editedFat = value(default_fat, fat) * ratio;
        String caloriesText = default_calories != null ? default_calories : calories;
        // When the calories text parses, calories scale from it, so 165 for a base of 100 becomes
        // 330 at 200. Only when neither calories text parses are calories rebuilt from the scaled
        // macros at 4, 4 and 9 per gram.
        editedCalories = parse(caloriesText) != null ? value(caloriesText, null) * ratio
                : editedProtein * 4 + editedCarbs * 4 + editedFat * 9;
    }

    /**
     * Trims the text before parsing, and returns null instead of throwing when the text is null or
     * not a number.
     */
    private static Float parse(String text) {
        try {
            return text == null ? null : Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Returns the first of the two texts that parses, or 0 when both are null or not numbers.
     */
    private static float value(String text, String fallback) {
        Float parsed = parse(text);
        if (parsed == null) parsed = parse(fallback);
        return parsed == null ? 0f : parsed;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCalories() { return calories; }
    public void setCalories(String calories) { this.calories = calories; }
    public String getProtein() { return protein; }
    public void setProtein(String protein) { this.protein = protein; }
    public String getCarbohydrate() { return carbohydrate; }
    public void setCarbohydrate(String carbohydrate) { this.carbohydrate = carbohydrate; }
    public String getFat() { return fat; }
    public void setFat(String fat) { this.fat = fat; }
    public String getDefault_calories() { return default_calories; }
    public void setDefault_calories(String default_calories) { this.default_calories = default_calories; }
    public String getDefault_protein() { return default_protein; }
    public void setDefault_protein(String default_protein) { this.default_protein = default_protein; }
    public String getDefault_carbohydrate() { return default_carbohydrate; }
    public void setDefault_carbohydrate(String default_carbohydrate) { this.default_carbohydrate = default_carbohydrate; }
    public String getDefault_fat() { return default_fat; }
    public void setDefault_fat(String default_fat) { this.default_fat = default_fat; }
    public String getWeight() { return weight; }
    public void setWeight(String weight) { this.weight = weight; }
    public String getNumber_of_units() { return number_of_units; }
    public void setNumber_of_units(String number_of_units) { this.number_of_units = number_of_units; }
    public String getServing_description() { return serving_description; }
    public void setServing_description(String serving_description) { this.serving_description = serving_description; }
    public String getDefault_metric_serving_amount() { return default_metric_serving_amount; }
    public void setDefault_metric_serving_amount(String amount) { this.default_metric_serving_amount = amount; }
    public String getDefault_metric_serving_unit() { return default_metric_serving_unit; }
    public void setDefault_metric_serving_unit(String unit) { this.default_metric_serving_unit = unit; }
    public String getMetric_serving_amount() { return metric_serving_amount; }
    public Float getEditedWeight() { return editedWeight; }
    public void setEditedWeight(Float editedWeight) { this.editedWeight = editedWeight; }
    public Float getEditedCalories() { return editedCalories; }
    public void setEditedCalories(Float editedCalories) { this.editedCalories = editedCalories; }
    public Float getEditedProtein() { return editedProtein; }
    public void setEditedProtein(Float editedProtein) { this.editedProtein = editedProtein; }
    public Float getEditedCarbs() { return editedCarbs; }
    public void setEditedCarbs(Float editedCarbs) { this.editedCarbs = editedCarbs; }
    public Float getEditedFat() { return editedFat; }
    public void setEditedFat(Float editedFat) { this.editedFat = editedFat; }
}
