/*
 * Checks, under Robolectric, that the ids in R's nested classes match the resources the app build
 * compiled. The helper ids reads a nested class's static int fields into a name-to-id map by
 * reflection, and each test walks one or more of those maps through the matching Android loader.
 * Tests fail either through assertions or through exceptions thrown while loading. Fixed
 * expectations such as the total id count and the number of colour selectors pin down the resource
 * set, so adding or removing a resource means updating those numbers.
 */
package com.garnorio.pay.sdk.lion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every id of R, as an app passes it to Android, against the resources that the build compiled. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 34)
public class ResourcesTest {
    /**
     * Group 1 names the default colour and group 2 the pressed colour, so
     * "lion_common_text_black_2_white_selector" gives "black" and "white".
     */
    private static final Pattern SELECTOR = Pattern.compile("lion_common_text_(\\w+)_2_(\\w+)_selector");

    /**
     * The Robolectric application, built with the resources and SDK level set by the class
     * annotations.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /** The fields of R's nested class {@code type}, name to id. */
    private static Map<String, Integer> ids(Class<?> type) {
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (Field field : type.getDeclaredFields()) {
            // Only static int fields are kept, so array-typed fields are skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    // A null receiver is enough because the field is static.
                    ids.put(field.getName(), field.getInt(null));
                } catch (IllegalAccessException e) {
                    // Rethrown as an AssertionError so that a reflection failure shows up as a
                    // test failure.
                    throw new AssertionError(e);
                }
            }
        }
        return ids;
    }

    @Test
    public void everyFieldResolvesToItsTypeAndName() {
        int count = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Map.Entry<String, Integer> field : ids(type).entrySet()) {
                // The nested class's simple name must equal the resource type, so a field of
                // R.string must resolve to type "string". The field name is used as the failure
                // message.
                assertEquals(field.getKey(), type.getSimpleName(), resources.getResourceTypeName(field.getValue()));
                assertEquals(field.getKey(), resources.getResourceEntryName(field.getValue()));
                count++;
            }
        }
        // The exact total over all nested classes, which changes whenever a resource is added or
        // removed.
        assertEquals(1137, count);
    }

    @Test
    public void everyStringLoadsWithText() {
        for (Map.Entry<String, Integer> string : ids(R.string.class).entrySet()) {
            String text = context.getString(string.getValue());
            assertTrue(string.getKey(), !text.trim().isEmpty());
            // Text equal to its own field name fails, as does blank text.
            assertNotEquals(string.getKey(), text);
        }
    }

    @Test
    public void everyLayoutInflatesAndEveryStyleApplies() {
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layout : ids(R.layout.class).values()) {
            // A null parent inflates each layout on its own, with no layout parameters from a
            // root.
            assertNotNull(inflater.inflate(layout, null));
        }
        for (int style : ids(R.style.class).values()) {
            // The result is not checked, so a style fails only if applying it throws.
            resources.newTheme().applyStyle(style, true);
        }
    }

    @Test
    public void everyDrawableLoads() {
        for (Map.Entry<String, Integer> drawable : ids(R.drawable.class).entrySet()) {
            assertNotNull(drawable.getKey(), context.getDrawable(drawable.getValue()));
        }
    }

    @Test
    public void everyColourAndDimenLoads() {
        Map<String, Integer> named = Map.of(
                "black", R.color.lion_common_black,
                "white", R.color.lion_common_white,
                "red", R.color.lion_common_basic_red);
        int selectors = 0;
        for (Map.Entry<String, Integer> color : ids(R.color.class).entrySet()) {
            // Loads every colour, including the selectors; for a state list this returns its
            // default colour.
            context.getColor(color.getValue());
            Matcher selector = SELECTOR.matcher(color.getKey());
            if (selector.matches()) {
                ColorStateList states = context.getColorStateList(color.getValue());
                // The selector's unpressed colour must equal the colour named by group 1. A group
                // name missing from the map makes get return null, which throws on unboxing.
                assertEquals(color.getKey(), context.getColor(named.get(selector.group(1))),
                        states.getColorForState(new int[0], 0));
                assertEquals(color.getKey(), context.getColor(named.get(selector.group(2))),
                        states.getColorForState(new int[] {android.R.attr.state_pressed}, 0));
                selectors++;
            }
        }
        // Exactly four colour names may match the selector pattern.
        assertEquals(4, selectors);
        for (Map.Entry<String, Integer> dimen : ids(R.dimen.class).entrySet()) {
            // Each dimension must be strictly positive, so a zero size fails.
            assertTrue(dimen.getKey(), resources.getDimension(dimen.getValue()) > 0);
        }
    }

    private int brightness(int color) {
        int value = context.getColor(color);
        // Sums the three channels into a range of 0 to 765, ignoring alpha; white gives 255 × 3 =
        // 765.
        return Color.red(value) + Color.green(value) + Color.blue(value);
    }

    @Test
    public void coloursFollowTheirNames() {
        // Each pressed ("_pre") colour must be darker than its normal colour.
        assertTrue(brightness(R.color.lion_common_basic_red_pre) < brightness(R.color.lion_common_basic_red));
        assertTrue(brightness(R.color.lion_common_white_pre) < brightness(R.color.lion_common_white));
        assertTrue(brightness(R.color.lion_common_down_item_pre) < brightness(R.color.lion_common_down_item_nor));
        assertTrue(brightness(R.color.lion_common_gray_light) > brightness(R.color.lion_common_gray));
        assertTrue(brightness(R.color.lion_common_gray) > brightness(R.color.lion_common_gray_deep));
        int[] translucences = {R.color.lion_common_transparent, R.color.lion_common_translucence_lighter,
                R.color.lion_common_translucence_light, R.color.lion_common_translucence,
                R.color.lion_common_translucence_deep};
        // Alpha must rise strictly through the array, from transparent up to translucence_deep.
        for (int i = 1; i < translucences.length; i++) {
            assertTrue(Color.alpha(context.getColor(translucences[i - 1]))
                    < Color.alpha(context.getColor(translucences[i])));
        }
    }

    /** Where {@code anim} moves a view vertically, as a fraction of its parent's height, at its start and end. */
    private float[] verticalTravel(int anim) {
        Animation animation = AnimationUtils.loadAnimation(context, anim);
        // The view is 100 by 100 inside a parent 1000 pixels tall, so dividing the Y translation
        // by 1000 gives a fraction of the parent height.
        animation.initialize(100, 100, 100, 1000);
        animation.setStartTime(0);
        float[] travel = new float[2];
        float[] values = new float[9];
        for (int i = 0; i < 2; i++) {
            Transformation transformation = new Transformation();
            // Pass 0 samples the animation at time 0 and pass 1 samples it at its duration, both
            // measured from the start time set to 0.
            animation.getTransformation(i * animation.getDuration(), transformation);
            transformation.getMatrix().getValues(values);
            // A Y translation of 1000 pixels gives 1.0, one full parent height downwards.
            travel[i] = values[Matrix.MTRANS_Y] / 1000;
        }
        return travel;
    }

    @Test
    public void everyAnimLoadsAndTheSoundOpens() throws IOException {
        // "in" starts one parent height below and ends in place; "out" moves from in place to one
        // height above; "none" stays put.
        assertArrayEquals(new float[] {1f, 0f}, verticalTravel(R.anim.lion_push_up_in), 0.001f);
        assertArrayEquals(new float[] {0f, -1f}, verticalTravel(R.anim.lion_push_up_out), 0.001f);
        assertArrayEquals(new float[] {0f, 0f}, verticalTravel(R.anim.lion_push_none), 0.001f);
        try (InputStream sound = resources.openRawResource(R.raw.lion_camera_click)) {
            byte[] bytes = sound.readAllBytes();
            // The raw sound must start with the ASCII "RIFF" header of a RIFF container.
            assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        }
    }
}
