package com.galvolin.sdk.actions;

import android.support.annotation.NonNull;

import com.galvolin.protobuf.config.endpoints.nano.HttpEndpointFactory;
import com.galvolin.sdk.config.datastore.EndpointsHelper;

/**
 * <code>CloudinaryUrlBuilder</code>
 */
public class CloudinaryUrlBuilder {

    /**
     * Auto-select the image format
     */
    public static final int FORMAT_AUTO = 0;
    /**
     * JPEG format
     */
    public static final int FORMAT_JPG = 1;
    /**
     * PNG format
     */
    public static final int FORMAT_PNG = 2;

    /**
     * Auto-select quality
     */
    public static final int QUALITY_AUTO = 0;
    /**
     * Best quality
     */
    public static final int QUALITY_AUTO_BEST = 1;
    /**
     * Good quality
     */
    public static final int QUALITY_AUTO_GOOD = 2;
    /**
     * Eco quality
     */
    public static final int QUALITY_AUTO_ECO = 3;
    /**
     * Low quality
     */
    public static final int QUALITY_AUTO_LOW = 4;

    /**
     * Format and quality default to 0, which is FORMAT_AUTO and QUALITY_AUTO. A width of 0 means
     * no scaling.
     */
    private String mAccountUrl;
    private String mImagePath;
    private int mWidth;
    private int mFormat;
    private int mQuality;

    public CloudinaryUrlBuilder() {
        mAccountUrl = "";
        mImagePath = "";
    }

    /**
     * Set Cloudinary account URL.
     * @param accountUrl Cloudinary account URL
     */
    public @NonNull CloudinaryUrlBuilder setAccountUrl(@NonNull String accountUrl) {
        mAccountUrl = accountUrl;
        return this;
    }

    /**
     * Set Cloudinary account URL, from HttpEndpoint.
     * @param endpoint CloudinaryEndpoint
     */
    public @NonNull CloudinaryUrlBuilder setEndpoint(@NonNull HttpEndpointFactory.HttpEndpoint endpoint) {
        mAccountUrl = EndpointsHelper.getHttpUrl(endpoint);
        return this;
    }

    /**
     * Set image path, relative to endpoint.
     * @param imagePath Image path
     */
    public @NonNull CloudinaryUrlBuilder setImagePath(@NonNull String imagePath) {
        mImagePath = imagePath;
        return this;
    }

    /**
     * Set the maximum width, when scaling.
     * @param width Max width
     */
    public @NonNull CloudinaryUrlBuilder setWidth(int width) {
        mWidth = width;
        return this;
    }

    /**
     * Set format, use one of the <code>FORMAT_</code> constants.
     * @param format Format
     */
    public @NonNull CloudinaryUrlBuilder setFormat(int format) {
        mFormat = format;
        return this;
    }

    /**
     * Set quality, use one of the <code>QUALITY_</code> constants.
     * @param quality Quality
     */
    public @NonNull CloudinaryUrlBuilder setQuality(int quality) {
        mQuality = quality;
        return this;
    }

    /**
     * Build Url.
     * @return Cloudinary target URL
     */
    public @NonNull String build() {
        // Result shape for width 640: "<account>/f_auto,q_auto:best,w_640,c_limit/<path>". Without
        // a width, the ",w_...,c_limit" part is left out.
        String result = mAccountUrl + "/";

        // add format
        result = result + formatToString(mFormat);

        // add quality
        result = result + "," + qualityToString(mQuality);

        // add scaling
        if (mWidth > 0) {
            // Only positive widths add a limit. Zero or negative widths are ignored.
            result = result + ",w_" + mWidth + ",c_limit";
        }

        // add path
        result = result + "/" + mImagePath;

        // The path is appended as given, with no encoding, so a path that starts with a slash
        // yields a double slash.
        return result;
    }

    private static String formatToString(int format) {
        switch (format) {
            case FORMAT_JPG:
                return "f_jpg";
            case FORMAT_PNG:
                return "f_png";
            case FORMAT_AUTO:
            // Unknown format codes fall back to auto.
            default:
                return "f_auto";
        }
    }

    private static String qualityToString(int quality) {
        switch (quality) {
            case QUALITY_AUTO_BEST:
                return "q_auto:best";
            case QUALITY_AUTO_GOOD:
                return "q_auto:good";
            case QUALITY_AUTO_ECO:
                return "q_auto:eco";
            case QUALITY_AUTO_LOW:
                return "q_auto:low";
            case QUALITY_AUTO:
            // Unknown quality codes also fall back to auto.
            default:
                return "q_auto";
        }
    }

}
