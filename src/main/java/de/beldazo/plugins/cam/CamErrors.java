package de.beldazo.plugins.cam;

public final class CamErrors {

    /** ...no error occurred, but we couldn't take a picture **/
    public static final int TAKE_PICTURE_FAILED = -1;

    public static final int TAKE_PICTURE_CANCELED = 0;

    /** ...we have no access to the camera **/
    public static final int NO_ACCESS = -2;

    /** ...configuring the capture session failed **/
    public static final int CONFIGURATION_FAILED = -3;

    /** ...we tried to access a camera that is already in use **/
    public static final int ALREADY_IN_USE = -4;

    /** ...we didn't get an image from AF strategy **/
    public static final int AF_IS_MISSING = -5;

    /** ...we didn't get an image from AWB condition **/
    public static final int AWB_IS_MISSING = -6;

    /** ...we didn't get an image from Flash condition in case of  FLASH_REQUIRED and FLASH_OPTIONAL strategy **/
    public static final int FLASH_IS_MISSING = -7;

    /** ...we couldn't set any photo size **/
    public static final int NO_SUPPORTED_SIZE = -8;

    /** ...we didn't find a barcode of the captured photo **/
    public static final int BARCODE_NOT_FOUND = -10;

    /** ...we detected a barcode which was tilted **/
    public static final int BARCODE_TILTED = -11;

    /** ...the barcods checksum (EAN13) was wrong **/
    public static final int BARCODE_CHECKSUM_ERROR = -12;

    /** ...the barcods format (EAN13) was wrong **/
    public static final int BARCODE_FORMAT_ERROR = -13;

    /** ...the barcod was to small **/
    public static final int BARCODE_NOT_BIG_ENOUGH = -14;

    /** ...the barcod is 180° flipped **/
    public static final int BARCODE_IS_FLIPPED = -15;

    /** ...an unknown error has appeared...do not worry and just try again **/
    public static final int UNKNOWN = -100;

    // Hide Constructor since we don't need it....static is bliss!
    private CamErrors() { }

}
