/*
 * Reads a JSON file into an org.json object and offers typed field getters that never pass a
 * JSONException to the caller. Each getter checks has(field) first and returns a neutral value
 * when the field is absent. It also returns that value, after printing the stack trace, when the
 * field or an element has the wrong type. Numbers default to 0, strings to empty, booleans to
 * false, primitive and string arrays to empty arrays, and objects and dates to null. A null
 * payload is not handled and throws NullPointerException.
 */
package broker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    // SimpleDateFormat is not thread-safe, so each thread parses with its own.
    private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    public static JSONObject readJsonFile(String path){
        JSONObject jObjectResult = null;
        // The path is appended to the working directory as plain text, so /conf/x.json under
        // /opt/app becomes /opt/app/conf/x.json.
        String absolutePath = System.getProperty("user.dir");
        File file = new File(absolutePath + path);
        StringBuffer fileData = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String readData;
            while ((readData = reader.readLine()) != null) {
                // Line breaks are restored with the platform separator, which the JSON parser
                // treats as whitespace.
                fileData.append(readData).append(System.getProperty("line.separator"));
            }

            jObjectResult = new JSONObject(fileData.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jObjectResult;
    }

    public static boolean getBoolean(JSONObject payload, String field){
        try {
            // A stored false, an absent field and a non-boolean value all give false.
            if (!payload.has(field)) {
                return false;
            } else {
                return payload.getBoolean(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean[] getBooleanArray(JSONObject payload, String field){
        try {
            if (payload.has(field)) {
                JSONArray arr = payload.getJSONArray(field);
                boolean[] array = new boolean[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    // Only the integer 1 counts as true: [1, 0, 2] gives {true, false, false}. A
                    // non-numeric element makes the whole call return an empty array.
                    array[i] = (arr.getInt(i) == 1);
                }
                return array;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new boolean[0];
    }

    public static int getInt(JSONObject payload, String field){
        try {
            if (!payload.has(field)) {
                return 0;
            } else {
                return payload.getInt(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int[] getIntArray(JSONObject payload, String field){
        try {
            if (payload.has(field)) {
                JSONArray arr = payload.getJSONArray(field);
                int[] array = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    array[i] = arr.getInt(i);
                }
                return array;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new int[0];
    }

    public static long getLong(JSONObject payload, String field){
        try {
            if (!payload.has(field)) {
                return 0;
            } else {
                return payload.getLong(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static long[] getLongArray(JSONObject payload, String field){
        try {
            if (payload.has(field)) {
                JSONArray arr = payload.getJSONArray(field);
                long[] tmp = new long[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    tmp[i] = arr.getLong(i);
                }
                return tmp;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new long[0];
    }

    public static int[][] getInt2DArray(JSONObject payload, String field){
        try {
            if (payload.has(field)) {
                JSONArray arr_ = payload.getJSONArray(field);
                // Rows are allocated separately, so ragged input keeps its shape: [[1, 2], [3]]
                // gives {{1, 2}, {3}}.
                int[][] tmp = new int[arr_.length()][0];
                for (int i = 0; i < arr_.length(); i++) {
                    JSONArray arr = arr_.getJSONArray(i);
                    int[] intArr = new int[arr.length()];
                    for (int j = 0; j < arr.length(); j++) {
                        intArr[j] = arr.getInt(j);
                    }
                    tmp[i] = intArr;
                }
                return tmp;
            }
        } catch (JSONException e) {
            // Any bad element or row discards everything read so far; the empty result below also
            // covers an absent field.
            e.printStackTrace();
        }
        return new int[0][0];
    }

    public static String getString(JSONObject payload, String field){
        try {
            if (!payload.has(field)) {
                return "";
            } else {
                return payload.getString(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String[] getStringArray(JSONObject payload, String field){
        try {
            if (payload.has(field)) {
                JSONArray arr = payload.getJSONArray(field);
                String[] tmp = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    tmp[i] = arr.getString(i);
                }
                return tmp;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new String[0];
    }
    /**
     * Returns null both when the field is absent and when its value is not an object.
     */
    public static JSONObject getJSONObject(JSONObject payload, String field){
        try {
            if (!payload.has(field)) {
                return null;
            } else {
                return payload.getJSONObject(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long getTimeMillis(JSONObject payload, String field) {
        Date date = getDate(payload, field);
        // A missing or unparseable date gives 0, the same value as the epoch itself.
        if (date == null)
            return 0;
        return date.getTime();
    }

    public static Date getDate(JSONObject payload, String field) {
        try {
            if (!payload.has(field)) {
                return null;
            } else {
                String result = payload.getString(field);
                // Parsed with this thread's yyyy-MM-dd format in the JVM default time zone, which
                // gives local midnight of that day. DateFormat.parse ignores any text after the
                // date.
                return DATE_FORMAT.get().parse(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date[] getDateArray(JSONObject payload, String field) {
        try {
            // Unlike the other array getters, an absent field gives null rather than an empty
            // array.
            if (!payload.has(field))
                return null;

            JSONArray arr = payload.getJSONArray(field);
            int length = arr.length();
            Date[] tmp = new Date[length];

            for (int i = 0; i < length; i++) {
                // A non-string element throws ClassCastException, which is not caught and reaches
                // the caller. One unparseable string makes the whole result null.
                tmp[i] = DATE_FORMAT.get().parse((String) arr.get(i));
            }

            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static double getDouble(JSONObject payload, String field){
        try {
            if (!payload.has(field)) {
                return 0;
            } else {
                return payload.getDouble(field);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
