package jp.jallatix.plugin.android.fantomPlugin;

import android.graphics.BitmapFactory;

final class AndroidImage {
    static final class Info {
        int width;
        int height;
        /** What went wrong, or empty when the size was read. */
        String error = "";
    }
    /**
     * Reads the image's pixel size from the file's header only, without decoding its pixels.
     */
    static Info getSize(final String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null. Only
        // outWidth and outHeight are filled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        final Info info = new Info();
        info.width = options.outWidth;
        info.height = options.outHeight;
        // A file that cannot be decoded as an image leaves the size at or below zero.
        if (info.width <= 0 || info.height <= 0) {
            info.error = "Not a readable image: " + path;
        }
        return info;
    }
}
