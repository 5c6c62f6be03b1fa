/*
 * Builds the add-habit and edit-habit screens as Vectors through MenuBuilder. addHabitScreen
 * offers a choice between a simple and a quantity habit, and each choice links to its own form
 * route. newSimpleHabit, newQuantityHabit and editHabitForm replace blank arguments with defaults,
 * while editHabitScreen reads its values from the stored habit row. All four pass their values to
 * buildFormScreen. That method lays out name, reason, schedule and goal fields, and for quantity
 * habits it adds target, step, unit and custom-unit fields. The submit URL carries a measure flag:
 * 0 for a simple habit and 1 for a quantity habit.
 */
import java.util.Random;
import java.util.Vector;

public final class HabitFormScreen {

    /**
     * Each pair is {submitted value, shown label}. The value "0" is the "Forever" choice, and "0"
     * is also the default goal the form fills in.
     */
    private static final String[][] goalOptions = {
            {"0", "Forever"},
            {"21", "21 days"},
            {"30", "30 days"},
            {"100", "100 days"},
            {"365", "365 days"},
    };

    /**
     * The final entry has an empty value. isKnownUnit never treats it as known, so it becomes the
     * selected option whenever the unit is blank or custom.
     */
    private static final String[][] unitOptions = {
            {"reps", "reps"},
            {"min", "min"},
            {"hours", "hours"},
            {"km", "km"},
            {"mi", "mi"},
            {"steps", "steps"},
            {"pages", "pages"},
            {"glasses", "glasses"},
            {"ml", "ml"},
            {"cups", "cups"},
            {"", "(custom below)"}
    };

    private static final String[][] stepOptions = {
            {"1", "1"},
            {"5", "5"},
            {"10", "10"},
            {"25", "25"},
            {"100", "100"}
    };

    public static Vector addHabitScreen(HabitSection habits) {
        // Reduced mode switches to a styled title and styled entries, and it leaves out the hint
        // line.
        boolean reduced = Settings.isReducedMode();
        MenuBuilder mb = new MenuBuilder();
        if (reduced) mb.styledTitle(MenuBuilder.LIST_TITLE, "Add habit");
        else mb.title("Add habit");
        mb.backCommand("Cancel", habits.routes.baseUrl);
        if (!reduced) mb.hint("What kind of habit?");
        addChoice(mb, reduced, "Simple (tick off)", habits.routes.addSimpleUrl);
        addChoice(mb, reduced, "Quantity (count to a goal)", habits.routes.addQuantityUrl);
        return mb.build();
    }

    private static void addChoice(MenuBuilder mb, boolean reduced, String name, String url) {
        if (reduced) mb.styledItem(MenuBuilder.ENTRY, name, "", url);
        else mb.link(name, url);
    }

    public static Vector newSimpleHabit(HabitSection habits,
            String name, String reason, String schedule, String goalDays,
            String targetAmount, String unit, String step) {
        // Each call makes a new id, so re-rendering the form with query values puts a different id
        // into the submit URL.
        return buildFormScreen(habits, "New simple habit",
                habits.routes.addSubmitUrlFor(newHabitId(), 0),
                false,
                orDefault(name, ""), orDefault(reason, ""), orDefault(schedule, "every day"),
                orDefault(goalDays, "0"), orDefault(targetAmount, "1"),
                orDefault(unit, ""), orDefault(step, "1"));
    }

    public static Vector newQuantityHabit(HabitSection habits,
            String name, String reason, String schedule, String goalDays,
            String targetAmount, String unit, String step) {
        return buildFormScreen(habits, "New quantity habit",
                habits.routes.addSubmitUrlFor(newHabitId(), 1),
                true,
                orDefault(name, ""), orDefault(reason, ""), orDefault(schedule, "every day"),
                orDefault(goalDays, "0"), orDefault(targetAmount, "1"),
                orDefault(unit, ""), orDefault(step, "1"));
    }

    public static Vector editHabitScreen(HabitSection habits, String habitId) {
        // Row positions map to the form fields as follows: 1 is name, 2 is reason, 8 is schedule,
        // 3 is goal days, and 19, 20 and 21 are target, unit and step. A missing row returns null,
        // and the caller passes that null on.
        String[] h = habits.store.getRowByKey(habitId);
        if (h == null) return null;
        boolean isQuant = RecordFields.isQuantity(h);
        return buildFormScreen(habits, "Edit habit",
                habits.routes.editSubmitUrlFor(habitId,
                        isQuant ? 1 : 0),
                isQuant,
                h[1], h[2], h[8], h[3], h[19], h[20], h[21]);
    }

    public static Vector editHabitForm(HabitSection habits, String habitId,
            String name, String reason, String schedule, String goalDays,
            String targetAmount, String unit, String step) {
        // The stored row is read only to decide between the simple and quantity layouts and to
        // pick the measure flag. Every field value comes from the arguments.
        String[] h = habits.store.getRowByKey(habitId);
        if (h == null) return null;
        boolean isQuant = RecordFields.isQuantity(h);
        return buildFormScreen(habits, "Edit habit",
                habits.routes.editSubmitUrlFor(habitId,
                        isQuant ? 1 : 0),
                isQuant,
                orDefault(name, ""), orDefault(reason, ""), orDefault(schedule, "every day"),
                orDefault(goalDays, "0"), orDefault(targetAmount, "1"),
                orDefault(unit, ""), orDefault(step, "1"));
    }

    private static String orDefault(String v, String def) {
        // Both null and "" fall back to the default. A whitespace-only value such as " " is kept
        // as it is.
        return (v == null || v.length() == 0) ? def : v;
    }

    private static Vector buildFormScreen(HabitSection habits, String heading,
            String submitUrl, boolean isQuant,
            String name, String reason, String schedule,
            String goalDays, String targetAmount, String unit, String step) {

        MenuBuilder mb = new MenuBuilder()
                .title(heading)
                .backCommand("Cancel", habits.routes.baseUrl)
                .actionCommand("Save", submitUrl);

        mb.textField("Name", "name", name);
        mb.textField("Reason (optional)", "reason", reason);
        // The schedule is defaulted again because editHabitScreen passes raw row values that have
        // not gone through orDefault. Input is capped at 256 characters.
        mb.limitedTextField("Schedule", "schedule",
                schedule == null || schedule.length() == 0 ? "every day" : schedule,
                256);
        mb.hint("e.g. 'every day', 'weekdays at 6pm', '3x a week'.");

        addOptionGroup(mb, "Goal", "goalDays", goalOptions, goalDays);

        if (isQuant) {
            // A target that is null, empty or "0" is shown as "1".
            mb.textField("Target", "targetAmount",
                    targetAmount != null && targetAmount.length() != 0
                            && !"0".equals(targetAmount) ? targetAmount : "1");

            String stepSel = step != null && step.length() != 0 ? step : "1";
            addOptionGroup(mb, "Step per +", "step", stepOptions, stepSel);

            // A unit of "km" selects the km option and leaves the custom field empty. A unit of
            // "laps" selects the empty "(custom below)" option and prefills the custom field with
            // "laps".
            String unitSel = isKnownUnit(unit) ? unit : "";
            addOptionGroup(mb, "Unit", "unit", unitOptions, unitSel);

            String custom = isKnownUnit(unit) ? "" : (unit == null ? "" : unit);
            mb.textField("Custom unit", "unitCustom", custom);
        }
        return mb.build();
    }

    private static void addOptionGroup(MenuBuilder mb, String heading,
            String name, String[][] options, String selectedValue) {
        // An option is marked as selected when its value equals selectedValue.
        mb.beginChoice(heading, name, "");
        boolean anyDefault = false;
        for (int i = 0; i < options.length; i++) {
            boolean isDefault = options[i][0].equals(selectedValue);
            if (isDefault) anyDefault = true;
            mb.option(options[i][0], options[i][1], isDefault);
        }
        // When no listed value matched, a non-empty selection is appended as an extra selected
        // option labelled with its raw value. For example, goal "60" or step "3" still shows as
        // chosen.
        if (!anyDefault && selectedValue != null && selectedValue.length() > 0) {
            mb.option(selectedValue, selectedValue, true);
        }
        mb.endChoice();
    }

    private static boolean isKnownUnit(String unit) {
        if (unit == null || unit.length() == 0) return false;
        for (int i = 0; i < unitOptions.length; i++) {
            // The empty custom entry is skipped, so "" never counts as a known unit.
            if (unitOptions[i][0].length() > 0 && unitOptions[i][0].equals(unit)) return true;
        }
        return false;
    }

    private static String newHabitId() {
        Random rnd = new Random();
        // The id is "h", then the current millis in hex, then a random int in hex. Masking with
        // 0x7FFFFFFF clears the sign bit, so the random part never contains a minus sign.
        return "h" + Long.toString(System.currentTimeMillis(), 16) + Integer.toString(rnd.nextInt() & 0x7FFFFFFF, 16);
    }
}
