// Stand-in for Glide's DecodeFormat under the obfuscated name the app calls.
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
