package com.adventnet.iam.security;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.IOUtils;

public class ImageUtil {

    private static final Logger LOGGER = Logger.getLogger(ImageUtil.class.getName());

    // 6000*6000
    public static final long DEFAULT_MAX_IMAGE_AREA_IN_PIXELS = 36000000L;
    public static final int DEFAULT_MAX_SUB_IMAGES = 25;

    /**
     * Gets BufferedImage from the image file with dimensions validation using DEFAULT_MAX_IMAGE_AREA_IN_PIXELS as threshold value.
     * Only a single image is allowed.
     *
     * @param imgFile - Uploaded Image as File
     * @return BufferedImage instance Representing image with validated dimensions
     */
    public static BufferedImage getBufferedImageWithDimensionsCheck(File imgFile) throws IOException {
        // A limit of 1 rejects multi-frame images, such as a two-frame GIF.
        return getBufferedImageWithDimensionsCheckAPI(imgFile, DEFAULT_MAX_IMAGE_AREA_IN_PIXELS, 1);
    }

    /**
     * Gets BufferedImage from the image file with dimensions validation using given maxImgAreaInPixels as threshold. Only a single image is allowed.
     *
     * @param imgFile - Uploaded Image as File
     * @return BufferedImage instance Representing image with validated dimensions
     */
    public static BufferedImage getBufferedImageWithDimensionsCheck(File imgFile, long maxImgAreaInPixels) throws IOException {
        return getBufferedImageWithDimensionsCheckAPI(imgFile, maxImgAreaInPixels, 1);
    }

    /**
     * Gets BufferedImage from the image BASE64 URI String with dimensions validation using DEFAULT_MAX_IMAGE_AREA_IN_PIXELS as threshold value.
     * Only a single image is allowed.
     *
     * @param base64URIString - Uploaded Image's BASE64 String
     * @return BufferedImage instance Representing image with validated dimensions
     */
    public static BufferedImage getBufferedImageWithDimensionsCheck(String base64URIString) throws IOException {
        return getBufferedImageWithDimensionsCheckAPI(base64URIString, DEFAULT_MAX_IMAGE_AREA_IN_PIXELS, 1);
    }

    /**
     * Gets BufferedImage from the image BASE64 URI String with dimensions validation using given maxImgAreaInPixels as threshold. Only a single image is allowed.
     *
     * @param base64URIString - Uploaded Image's BASE64 String
     * @return BufferedImage instance Representing image with validated dimensions
     */
    public static BufferedImage getBufferedImageWithDimensionsCheck(String base64URIString, long maxImgAreaInPixels) throws IOException {
        return getBufferedImageWithDimensionsCheckAPI(base64URIString, maxImgAreaInPixels, 1);
    }

    private static BufferedImage getBufferedImageWithDimensionsCheckAPI(Object imgData, long maxImgAreaInPixels, int imagesLimit) throws IOException {
        if(SecurityUtil.isValid(imgData)) {
            ImageReader reader = getDimensionsCheckedImageReader(imgData, maxImgAreaInPixels, imagesLimit);
            if(reader != null) {
                try {
                    return reader.read(0); // NO I18N
                } finally {
                    // The input is taken before dispose so the stream gets closed whether read(0)
                    // succeeds or throws.
                    Object input = reader.getInput();
                    reader.dispose();
                    if(input instanceof ImageInputStream) {
                        ((ImageInputStream) input).close();
                    }
                }
            } else {
                LOGGER.log(Level.SEVERE, "INVALID ARGUMENTS PASSED : Incorrect ImageData value is passed");
                throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED"); // NO I18N
            }
        }
        // Reached only when imgData fails isValid; the other branch returns or throws.
        LOGGER.log(Level.SEVERE, "INVALID ARGUMENTS PASSED : Null/Empty value is passed");
        throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED"); // NO I18N
    }

    /**
     * Checks image dimensions only without reading it.
     * @param imgData - Source can be provided as BASE64 URI String, InputStream, File, ImageInputStream
     * @param maxImgAreaInPixels - Threshold value of image dimensions permissible
     * @param imagesLimit - Threshold value of no of sub-images permissible
     * @throws IOException
     */
    public static boolean checkDimensions(Object imgData, long maxImgAreaInPixels, int imagesLimit) throws IOException {
        // Limit breaches throw IAMSecurityException rather than returning false.
        ImageReader reader = getDimensionsCheckedImageReader(imgData, maxImgAreaInPixels, imagesLimit);
        if(reader != null) {
            reader.dispose();
            if(reader.getInput() instanceof ImageInputStream) {
                ImageInputStream inputStream = (ImageInputStream) reader.getInput();
                inputStream.close();
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
    

    private static ImageReader getDimensionsCheckedImageReader(Object imgData, long maxImgAreaInPixels, int imagesLimit) throws IOException {
        ImageInputStream stream = null;
        if(SecurityUtil.isValid(imgData)) {
            // Handles data URIs such as "data:image/png;base64,<payload>", where everything after
            // the first "base64," is decoded.
            if (imgData instanceof String && imgData.toString().contains("base64,")){ // NO I18N
                String encodedString = "base64,";
                String value = imgData.toString();
                int contentStartIndex = value.indexOf(encodedString) + encodedString.length();
                byte[] byteValue = SecurityUtil.BASE64_DECODE(value.substring(contentStartIndex));
                stream = ImageIO.createImageInputStream(new ByteArrayInputStream(byteValue));
            } else if (imgData instanceof File) {
                stream = ImageIO.createImageInputStream(imgData);
            } else if (imgData instanceof InputStream) {
                // The whole stream is buffered in memory and consumed, but the caller's
                // InputStream is left open.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copy((InputStream) imgData, baos);
                byte[] byteValue = baos.toByteArray();
                stream = ImageIO.createImageInputStream(new ByteArrayInputStream(byteValue));
            } else if (imgData instanceof ImageInputStream) {
                // A caller-supplied ImageInputStream is used directly and gets closed by the
                // methods here.
                stream = (ImageInputStream) imgData;
            } else {
                // Any other type, including a String without "base64,", is rejected here.
                throw new UnsupportedOperationException();
            }
            // createImageInputStream returns null when no stream provider fits the input.
            if (stream != null) {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    // seekForwardOnly must be false so the reader can seek back to earlier frames
                    // after counting them. Metadata is ignored because only the sizes are needed.
                    reader.setInput(stream, false, true);
                    // allowSearch=true makes the reader scan the whole stream for an exact count;
                    // with false it may return -1. The count is checked before any frame is
                    // inspected.
                    int numImages = reader.getNumImages(true);
                    if(numImages > imagesLimit) { // SubImage Count Check
                        LOGGER.log(Level.SEVERE, "SUB IMAGES_LIMIT_EXCEEDED : {0} MAX_LIMIT_ALLOWED : {1}", new Object[]{numImages, imagesLimit});
                        throw new IAMSecurityException("SUBIMAGES_LIMIT_EXCEEDED"); // NO I18N
                    }
                    // Every frame is checked, not only the first, using header sizes without
                    // decoding pixels.
                    for (int imageIndex = 0; imageIndex < numImages; imageIndex++) { // Dimensions Check
                        int width = reader.getWidth(imageIndex); 
                        int height = reader.getHeight(imageIndex);
                        // BigInteger keeps the product from overflowing int. For example,
                        // 50000*50000 = 2,500,000,000, which is past Integer.MAX_VALUE.
                        BigInteger imageAreaInPixels = BigInteger.valueOf(width).multiply(BigInteger.valueOf(height));

                        // Only an area strictly greater than the limit is rejected, so 6000x6000 =
                        // 36,000,000 passes the default.
                        if (imageAreaInPixels.compareTo(BigInteger.valueOf(maxImgAreaInPixels)) == 1) {
                            LOGGER.log(Level.SEVERE, "IMAGE_DIMENSIONS_EXCEEDED : {0} MAX_DIMENSIONS_ALLOWED : {1}", new Object[]{imageAreaInPixels, maxImgAreaInPixels});
                            throw new IAMSecurityException("IMAGE_DIMENSIONS_EXCEEDED"); // NO I18N
                        }
                    }
                    // The returned reader still holds the open stream, so the caller must dispose
                    // the reader and close the stream.
                    return reader;
                } else {
                    // No registered ImageIO reader recognises the data.
                    throw new IAMSecurityException("UNSUPPORTED_IMAGE_FORMAT"); // NO I18N
                }
            } else {
                LOGGER.log(Level.SEVERE, "INVALID ARGUMENTS PASSED : Incorrect ImageData value is passed");
            }
        } else {
            LOGGER.log(Level.SEVERE, "INVALID ARGUMENTS PASSED : Null/Empty value is passed");
        }
        throw new IAMSecurityException("INVALID_ARGUMENT(S)_PASSED"); // NO I18N
    }
}
