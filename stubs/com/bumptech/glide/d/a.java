// Stand-in for Glide's GlideModule under the obfuscated name the app calls; nothing loads images.
package com.bumptech.glide.d;

public interface a {
    void a(com.bumptech.glide.f_2 builder);
}
