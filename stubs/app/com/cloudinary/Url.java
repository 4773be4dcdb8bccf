// Stand-in for cloudinary-core's Url (see Cloudinary.java): builds an image's delivery URL on the
// image service named by the cloudinary.res property.
package com.cloudinary;

public class Url {
    private final Cloudinary cloudinary;

    Url(Cloudinary cloudinary) {
        this.cloudinary = cloudinary;
    }

    public String generate(String publicId) {
        return System.getProperty("cloudinary.res", "https://res.cloudinary.com") + "/"
                + cloudinary.cloudName + "/image/upload/" + publicId;
    }
}
