package com.jalrivio.ruskin.common.swt;

public class ImageUtils {
}
