/*
 * Tells whether a device model string names one of a fixed set of LBS models.
 */
package br.com.allaria.movit.utils;

public class Models {
    private static final String[] LBS_MODELS = new String[]{"ST380","ST390","ST410","ST419","ST440","ST449"};

    /**
     * Matches by substring, so any model text containing one of the listed codes counts. A null
     * model gives false.
     */
    public static boolean isLBS(String model){
        if(model != null){
            for (String s : LBS_MODELS){
                if (model.contains(s))
                    return true;
            }
        }
        return false;
    }
}
