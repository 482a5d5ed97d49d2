package com.nortatec.android.mobileidbc;

/**
 * Finger numbers 1 to 10 and their two-letter labels: RT RI RM RR RL LT LI LM LR LL.
 */
public class Common {
    private static final String[] FINGER_LABELS = {"RT", "RI", "RM", "RR", "RL", "LT", "LI", "LM", "LR", "LL"};

    public static String getFingerLabelTwoCharacter(int iFinger) {
        if (iFinger < 1 || iFinger > FINGER_LABELS.length) {
            return "";
        }
        return FINGER_LABELS[iFinger - 1];
    }

    // 0 when the label is not a finger
    public static int getFingerNumberByLabelTwoCharacter(String sLabel) {
        for (int i = 0; i < FINGER_LABELS.length; i++) {
            if (FINGER_LABELS[i].equalsIgnoreCase(sLabel.trim())) {
                return i + 1;
            }
        }
        return 0;
    }
}
