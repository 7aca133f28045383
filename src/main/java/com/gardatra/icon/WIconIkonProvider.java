/*
 * Registers the WIcon icon type with Ikonli, which gets the type from getIkon.
 */
package com.gardatra.icon;

import org.kordamp.ikonli.IkonProvider;

public class WIconIkonProvider implements IkonProvider<WIcon> {

    public WIconIkonProvider() {
    }

    @Override
    public Class<WIcon> getIkon() {
        return WIcon.class;
    }
}
