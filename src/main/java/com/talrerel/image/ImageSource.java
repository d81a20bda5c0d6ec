package com.talrerel.image;

/**
 * An image of known size.
 */
public interface ImageSource<T>
{
    int getWidth();

    int getHeight();
}
