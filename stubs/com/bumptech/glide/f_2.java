// Stand-in for Glide's GlideBuilder under the obfuscated name the app calls: keeps the decode format.
package com.bumptech.glide;

public class f_2 {
    public com.bumptech.glide.load.a_2 g;
}
