package biz.solvalor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.util.DisplayMetrics;

import com.dratenix.social.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * Set of functions that are useful when interacting with Android.
 * 
 */
public class KBTools{

    /**
     * Builds the user agent string used to identify this version and specific
     * version of Android device.
     * 
     * @param context
     * @return
     */
    public static String buildUserAgent(Context context){
        // VERSION_NAME stays empty if the package lookup fails, so a user agent is still returned.
        String VERSION_NAME = "";
        try{
            VERSION_NAME = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }catch(PackageManager.NameNotFoundException nnfe){
            /* ignore */
        }
        // The result is the module name, a space, the version name, then the device model and
        // Android release inside parentheses.
        return new StringBuilder(context.getString(R.string.module_name)).append(" ").append(VERSION_NAME).append(" (").append(Build.MODEL).append("; Android ").append(Build.VERSION.RELEASE).append(
                ")").toString();
    }

    /**
     * Copies the asset with this name into the app's private storage under the same name,
     * replacing any earlier file there. Any exception gives false instead of being thrown.
     */
    public static boolean copyFile(Context context, String filename){
        boolean retour = false;
        // Both streams are closed however the copy ends, and a missing asset leaves the file as it is.
        try(InputStream is = context.getAssets().open(filename);
            FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)){
            byte buffer[] = new byte[1024];
            int index;
            // read returns -1 at end of stream, which ends the copy.
            while((index = is.read(buffer)) > 0){
                os.write(buffer, 0, index);
            }
            retour = true;
        }catch(Exception e){
            /* silence is golden */
        }
        return retour;
    }

    /**
     * Delete the file at the specified path.
     * 
     * @param path
     *            - the path of the file to delete, this must not be null.
     */
    public static void deleteFileAtPath(String path){
        File f = new File(path);
        f.delete();
    }

    /**
     * Ellipsize the provided String to end with "..." if its size is greater
     * than the max.
     * 
     * @param input
     *            the String to ellipsize
     * @param max
     *            the maximum number of characters before ellipsizing
     * @return a String ending with "..." if maximum size reached or the
     *         original String otherwise
     */
    public static String ellipsize(String input, int max){
        // The ellipsis alone takes 3 characters. With max 3 the result is just "...".
        if(max < 3){
            throw new IllegalArgumentException("maxCharacters must be at least 3 because the ellipsis already take up 3 characters");
        }
        String toReturn = input;
        if(input != null){
            // A string of exactly max characters is kept. For example, "abcde" with max 5 stays
            // "abcde" and "abcdefgh" with max 5 becomes "ab...". A null input is returned as null.
            if(input.length() > max){
                toReturn = input.substring(0, max - 3) + "...";
            }
        }
        return toReturn;
    }

    /**
     * Get the screen density for this application.
     * 
     * @param activity
     *            the current activity
     * @return the screen density
     */
    public static int getScreenDensityInDpi(Activity activity){
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(m);
        return m.densityDpi;
    }

    /**
     * Check if this device is a tablet or not.
     * 
     * @param context
     * @return
     */
    public static boolean isTablet(Context context){
        // The value comes from a boolean resource, so it follows the resource qualifiers of the
        // current configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

	/**
	 * Reads the file at the specified file path and returns the binary array
	 * content.
	 * 
	 * @param filePath
	 *            - the path of the file to read.
	 * @return the binary array content of the file.
	 * @throws IOException
	 */
	public static byte[] readFileToByteArray(String filePath) throws IOException{
		FileInputStream fis = new FileInputStream(filePath);

		ByteArrayOutputStream content = new ByteArrayOutputStream();

		byte[] buff = new byte[1024];

		int r = 0;
		// The whole file is buffered in memory before being returned.
		while((r = fis.read(buff)) != -1){
			content.write(buff, 0, r);
		}

		fis.close();
		return content.toByteArray();
	}

    /**
     * Reads the file at the specified file path and returns the string 
     * content.
     * 
     * @param filePath
     *            - the path of the file to read.
     * @return the string content of the file.
     * @throws IOException
     */
    public static String readFileToString(String filePath) throws IOException{

        FileInputStream fis = new FileInputStream(filePath);

        ByteArrayOutputStream content = new ByteArrayOutputStream();

        byte[] buff = new byte[1024];

        int r = 0;
        while((r = fis.read(buff)) != -1){
            content.write(buff, 0, r);
        }

        fis.close();
        // The bytes are decoded with the platform default charset.
        return new String(content.toByteArray());
    }

    /**
     * Read a shared preference.
     * 
     * @param context
     * @param key
     * @return
     */
    public static String readProperty(Context context, String key){
        // All property methods share one preferences file named after the module_name string.
        // readProperty returns null when the key is absent.
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.module_name), Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

    /**
     * Remove a shared preference.
     * 
     * @param context
     * @param key
     */
    public static void removeProperty(Context context, String key){
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.module_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        // commit writes synchronously and blocks the caller until it is done.
        editor.commit();
    }

    /**
     * Resize a file from the camera.
     * 
     * @param cameraFileContent
     *            the content of the camera picture.
     * @param rotate
     *            the optional rotate of the picture.
     * @return a byte array containing the resized camera picture.
     */
    public static byte[] resizeCameraPicture(byte[] cameraFileContent, boolean rotate){
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        bmpOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(new ByteArrayInputStream(cameraFileContent), null, bmpOptions);

        int photoW = bmpOptions.outWidth;
        int photoH = bmpOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        int minimumWidth = 350;
        int minimumHeight = 350;
        // Halve while both halved sides stay at least 350, so the factor is a power of two. For
        // example, 3264x2448 gives 1632x1224 and then 816x612, and stops there because 612/2 = 306
        // is under 350. The scale factor is 4.
        while((photoW / 2 >= minimumWidth) && (photoH / 2 >= minimumHeight)){
            photoW /= 2;
            photoH /= 2;
            scaleFactor *= 2;
        }

        // Decode the image file into a Bitmap sized to fill the view
        bmpOptions = new BitmapFactory.Options();
        // New options are used, so inJustDecodeBounds is false and this pass decodes pixels.
        bmpOptions.inSampleSize = scaleFactor;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(cameraFileContent), null, bmpOptions);
        if(rotate){
            int w = bmp.getWidth();
            int h = bmp.getHeight();

            // Rotate
            Matrix mtx = new Matrix();
            // Rotates 90 degrees, so the output width and height are swapped.
            mtx.postRotate(90);

            Bitmap rotatedBMP = Bitmap.createBitmap(bmp, 0, 0, w, h, mtx, true);
            // Quality 100 is the highest JPEG quality.
            rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }else{
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        }

        byte[] toReturn = stream.toByteArray();

        return toReturn;
    }

    /**
     * Write an application setting.
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void writeProperty(Context context, String key, String value){
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.module_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Write the given data to a private file of the application.
     * 
     * @param context
     * @param data
     * @param fileName
     * @throws IOException
     */
    public static void writeToFile(Context context, String data, String fileName) throws IOException{
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        outputStreamWriter.write(data);
        outputStreamWriter.close();
    }

}
