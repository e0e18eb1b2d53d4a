package com.velvano.musicplayer.gui.theme;

import com.velvano.drag.LayoutElement;
import com.velvano.drag.ViewBuilder;
import com.velvano.menu.item.MenuGroup;
import com.sybelix.util.CollectionUtils;

import java.util.Locale;

public class MenuItemFactory {

    /**
     * Builds a full-width row at vertical percentage top and wraps it in a menu group drawn by
     * PlayingButtonDrawable. height and heightMulti are applied only when not null.
     */
    public static MenuGroup createMenuItem(String parent, String name, Integer enabledBackground, Integer backgroundAnd, boolean highlighted, float top, Float height, String heightMulti, int margins) throws Exception {
        // The name is placed straight into the layout string, so a comma or equals sign in it
        // would change how the string is read. Numbers are written with a dot in every locale.
        LayoutElement layoutElement = LayoutElement.parse(ViewBuilder.activity, String.format(Locale.ROOT, "id="+name+",x=0,yPer=%f,widthPer=1,margins=%d,type=ViewGroup", top, margins));
        if( height != null )
            layoutElement.setHeightPercent( height );
        if( heightMulti != null )
            layoutElement.setHeightMulti( heightMulti );
        ViewBuilder.buildView(layoutElement, parent, null, null);
        MenuGroup newItem = new MenuGroup();
        newItem.setDrawable(PlayingButtonDrawable.class, CollectionUtils.mapOf("enabledBackgroundColor", enabledBackground, "backgroundAnd", backgroundAnd));

        // Highlighting is always turned on here; the highlighted argument is passed on to attachTo
        // instead.
        newItem.setHighlighted(true);
        newItem.attachTo(name, highlighted, CollectionUtils.listOf(), null);
        return newItem;
    }
}
