/*
 * A product's full image and icon bitmaps, with an id and a flag marking the default image.
 */
package com.example.bbc.dataModels;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ProductImage implements Serializable{
    public Integer ProductImageId;
    public String ProductId;
    public Bitmap ProductImage;
    public Bitmap ProductImageIcon;
    public Boolean IsDefault;
}
