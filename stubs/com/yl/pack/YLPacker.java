package com.yl.pack;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the maker's packer (not available). The data format of config files and hmac
 * strings here is Base64 of UTF-8 text; nothing in this stand-in packs.
 */
public final class YLPacker {
    private YLPacker() {
    }

    /**
     * @return the text, or null for a value that is not Base64 of UTF-8 text
     */
    public static String unpack(String packed) {
        if (packed == null || packed.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(packed.trim());
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            return null;
        }
    }
}
