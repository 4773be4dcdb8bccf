// Stand-in for cloudinary-core (the served versions refuse a server-signed upload without the
// api_secret): talks to the image service named by the cloudinary.api / cloudinary.res properties.
package com.cloudinary;

import java.util.Map;

public class Cloudinary {
    final String cloudName;

    public Cloudinary(Map config) {
        cloudName = (String) config.get("cloud_name");
    }

    public Uploader uploader() {
        return new Uploader(this);
    }

    public Url url() {
        return new Url(this);
    }
}
