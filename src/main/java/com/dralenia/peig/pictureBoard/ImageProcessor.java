package com.dralenia.peig.pictureBoard;

/**
 * Maintains storage of images used in the application
 * and is responsible for image loading.
 * <I> is an internal format of images that is used inside the processor.
 *
 */
public interface ImageProcessor<I> {
	
	/**
	 * Used to load images by name
	 * 
	 * @return image representation
	 */
	public I loadSystemImage(final String name);

	/**
	 * Used to load images from the absolute path
	 * 
	 * @return image representation
	 */
	public I loadStorageImage(final String path);
	
	/**
	 * Used to store images to the absolute path
	 * 
	 * @return either image was stored or not
	 */
	boolean saveStorageImage(final String path, final I image);
	
	/**
	 * Generates image representation from image data
	 */
	public I createImage(final byte[] data, final int offset);

	/**
	 * @return byte array representation of image
	 */
	public byte[] getImageData(I image);

	/**
	 * @return personal image for the given id
	 */
	public I getPersonal(int id);

	/**
	 * @return set of generated personal images
	 */
	public I[] getRandomPersonal(int number, int seed);
}
