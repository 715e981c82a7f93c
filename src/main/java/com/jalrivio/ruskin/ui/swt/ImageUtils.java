/*
 * Produces rescaled copies of images, either looked up by key in the plug-in's image registry or
 * passed in directly. Every public overload converts its sizes through
 * ScreenUtils.getWidgetScaling and then calls the private resize, which returns a new Image that
 * the caller owns and must dispose.
 */
package com.jalrivio.ruskin.ui.swt;

import com.jalrivio.ruskin.images.Activator;
import com.jalrivio.ruskin.ui.charting.ui.widget.util.ScreenUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ImageUtils
{
    public static Image resize(String imageKey, int pixels)
    {
        // A single size gives a square result, because the same scaled value is used for both
        // width and height.
        return resize(Activator.getDefault().getImageRegistry().get(imageKey), ScreenUtils.getWidgetScaling(pixels), ScreenUtils.getWidgetScaling(pixels));
    }
    
    public static Image resize(Image image, int macWidth, int macHeight, int windows100Width, int windows100Height)
    {
        return resize(image, ScreenUtils.getWidgetScaling(windows100Width, macWidth), ScreenUtils.getWidgetScaling(windows100Height, macHeight));
    }
    
    public static Image resize(String imageKey, int macWidth, int macHeight, int windows100Width, int windows100Height)
    {
        return resize(Activator.getDefault().getImageRegistry().get(imageKey), macWidth, macHeight, windows100Width, windows100Height);
    }
    
    /**
     * Stretches the whole source rectangle onto the target, so a 16 by 16 image asked for at 32 by
     * 32 has each side doubled. Pure white in the result is then marked as the transparent pixel,
     * and the temporary image is disposed only after its data has been read.
     */
    private static Image resize(Image image, int width, int height)
    {
        Image scaledImage = new Image(Display.getDefault(), width, height);
        GC gc = new GC(scaledImage);
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
        ImageData newImageData = scaledImage.getImageData();
        newImageData.transparentPixel = newImageData.palette.getPixel(new RGB(255, 255, 255));
        gc.dispose();
        scaledImage.dispose();
        return new Image(Display.getDefault(), newImageData);
    }
    
    private ImageUtils()
    {
        
    }
}
