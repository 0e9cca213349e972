/*
 * Extends Audio587199, changing only which InfoCallback newInfoCallback builds for an item.
 */
package com.ixtato.innossbyopesept;

public class Audio587196 extends Audio587199 {
    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audio587196FileInfoCallback(this, item);
    }
}
