/*
 * Checks how initConfigSubMenu turns a config object into menu items. Each @UserConfigurable field
 * of Rules yields one item whose class depends on the field's type. Plain companion fields named
 * after it (_MIN, _MAX, _VALUES, _SHOW_AS_PERCENTAGE, _ORDER), or TEXT, supply bounds, choices,
 * flags, order and preview text. The test builds the activity with Robolectric and passes it a
 * fresh MenuBuilder. It then compares builder.subitems with the expected classes, position by
 * position, before spot-checking item values.
 */
package com.solvelin.wallpaper.canvas;

import static org.junit.Assert.*;

import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.FontsListMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.SeekbarsSubMenu;
import com.solvelin.appsupport.components.menu.TextMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.canvas.deviceinfo.DeviceInfoCanvasLiveSettingsActivity;
import com.solvelin.wallpaper.canvas.engine.PositionSbConfig;
import com.solvelin.wallpaper.engine.Config;
import com.solvelin.wallpaper.engine.Params;
import com.solvelin.wallpaper.engine.UserConfigurable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CanvasLiveSettingsActivityMenuTest {

    /**
     * Nested config with one annotated boolean; as a field of Rules it is expected to become the
     * options submenu, holding a CheckMenu.
     */
    public static class Options extends Config<Params> {
        @UserConfigurable public boolean BLINK = false;

        public Options(Params p) {
            super(p);
        }
    }

    public static class Rules extends Config<Params> {
        @UserConfigurable public float SPEED = .5f;
        /**
         * These are not annotated, so they get no items of their own; they set the SPEED seekbar's
         * range, which the test checks through max 2.
         */
        public float SPEED_MIN = 0, SPEED_MAX = 2;
        public boolean SPEED_SHOW_AS_PERCENTAGE = true;
        /**
         * Fields with an _ORDER companion are expected after all unordered ones, ascending by this
         * value: TEXT_COLOR (1) and then SPEED (2) close the list, while the rest keep their
         * declaration order.
         */
        public int SPEED_ORDER = 2;
        @UserConfigurable public int TEXT_COLOR = 0xFF00FF00;
        public int TEXT_COLOR_ORDER = 1;
        /**
         * An int with no _SHOW_AS_PERCENTAGE or _ORDER companion: it is expected as a plain
         * seekbar from 1 to 9, not as a colour picker and not in percent.
         */
        @UserConfigurable public int colorsCount = 3; // "colors" in lower case: not a colour
        public float colorsCount_MIN = 1, colorsCount_MAX = 9;
        @UserConfigurable public String FONT_FAMILY_NAME = "serif";
        /**
         * Not annotated; it is expected to appear as the preview text of the FONT_FAMILY_NAME
         * item.
         */
        public String TEXT = "12:00";
        @UserConfigurable public String UNIT = "B";
        /**
         * Choices for the UNIT spinner; the current value "B" is one of them.
         */
        public String[] UNIT_VALUES = {"A", "B"};
        @UserConfigurable public String LABEL = "x";
        @UserConfigurable public boolean SHOW = true;
        @UserConfigurable public PositionSbConfig POSITION;
        @UserConfigurable public Options OPTIONS;
        /**
         * No annotation, hence no item: the nine annotated fields give exactly nine items.
         */
        public int HIDDEN = 1;

        public Rules(Params p) {
            super(p);
            // The two values become the position submenu's seekbars, which are checked below as .2
            // and .3.
            POSITION = new PositionSbConfig(p, .2f, .3f);
            OPTIONS = new Options(p);
        }
    }

    @Test
    public void eachUserConfigurableFieldBecomesItsItemInFieldOrder() {
        DeviceInfoCanvasLiveSettingsActivity activity =
                Robolectric.buildActivity(DeviceInfoCanvasLiveSettingsActivity.class).setup().get();
        MenuBuilder builder = new MenuBuilder();
        // Fills builder.subitems, which the rest of the test reads; the config reads its settings
        // through Params built from the activity.
        activity.initConfigSubMenu(new Rules(new Params(activity, AH.getSettings(activity))), builder, 0, null);

        List<ButtonMenu> items = builder.subitems;
        List<Class<?>> kinds = Arrays.<Class<?>>asList(SeekbarMenu.class, FontsListMenu.class, AbstractSpinnerMenu.class,
                TextMenu.class, CheckMenu.class, SeekbarsSubMenu.class, MoreSubMenu.class, ColorMenu.class, SeekbarMenu.class);
        // Sizes are compared first, so a missing or extra item fails here rather than with an
        // index error in the loop.
        assertEquals(kinds.size(), items.size());
        for (int i = 0; i < kinds.size(); i++)
            assertEquals(kinds.get(i), items.get(i).getClass());

        SeekbarMenu count = (SeekbarMenu) items.get(0);
        assertEquals(3, count.value, 0);
        assertEquals(1, count.min, 0);
        assertEquals(9, count.max, 0);
        assertFalse(count.showAsPercentage);
        FontsListMenu font = (FontsListMenu) items.get(1);
        assertEquals("serif", font.font);
        assertEquals("12:00", font.previewText);
        AbstractSpinnerMenu<?> unit = (AbstractSpinnerMenu<?>) items.get(2);
        assertEquals(Arrays.asList("A", "B"), unit.values);
        assertEquals("B", unit.value);
        assertTrue(((CheckMenu) items.get(4)).checked);
        assertEquals(0xFF00FF00, ((ColorMenu) items.get(7)).color);
        // The title is derived from the field name TEXT_COLOR.
        assertEquals("Text color", items.get(7).title);
        SeekbarMenu speed = (SeekbarMenu) items.get(8);
        assertTrue(speed.showAsPercentage);
        assertEquals(2, speed.max, 0);

        // an SbConfig: one SeekbarsSubMenu of percentage seekbars
        List<ButtonMenu> position = ((SeekbarsSubMenu) items.get(5)).subitems;
        assertEquals(2, position.size());
        for (int i = 0; i < 2; i++) {
            SeekbarMenu bar = (SeekbarMenu) position.get(i);
            // Each position seekbar runs from 0 to 1, is shown as a percentage and holds the value
            // given to PositionSbConfig in the Rules constructor.
            assertEquals(i == 0 ? .2 : .3, bar.value, 1e-6);
            assertEquals(0, bar.min, 0);
            assertEquals(1, bar.max, 0);
            assertTrue(bar.showAsPercentage);
        }
        // OPTIONS: the options submenu, where Reset and More go
        assertSame(((CanvasLiveSettingsActivity<?>) activity).optionsSubMenu, items.get(6));
        assertTrue(((MoreSubMenu) items.get(6)).subitems.get(0) instanceof CheckMenu);
    }
}
