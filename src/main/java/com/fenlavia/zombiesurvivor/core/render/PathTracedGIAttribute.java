/*
 * Bundles the three per-channel SH coefficient textures, the map-space rectangle they cover and
 * twelve decode scales into one libGDX attribute. set checks the scale count, rebinds each texture
 * with linear filtering and edge clamping, stores the rectangle as a minimum corner plus
 * reciprocal sizes, and copies the scales. copy rebuilds the maximum corners from those
 * reciprocals. compareTo orders attributes by texture handle and then by scale.
 */
package com.fenlavia.zombiesurvivor.core.render;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor;

/** Three two-dimensional spherical-harmonic textures tied to the chapter's arena bounds. */
public final class PathTracedGIAttribute extends Attribute {
  public static final String Alias = "pathTracedGI";
  public static final long Type = register(Alias);

  public final TextureDescriptor<Texture> red = new TextureDescriptor<Texture>();
  public final TextureDescriptor<Texture> green = new TextureDescriptor<Texture>();
  public final TextureDescriptor<Texture> blue = new TextureDescriptor<Texture>();
  /**
   * Four scales per colour channel, in red, green, blue order; the shader reads them at offsets 0,
   * 4 and 8.
   */
  public final float[] scales = new float[12];
  public float minX;
  public float minMapY;
  /**
   * Reciprocals let the shader map a position to UV with a multiply; for a range of -16.5 to 16.5,
   * inverseWidth is 1/33.
   */
  public float inverseWidth;
  public float inverseHeight;

  public PathTracedGIAttribute(
      final Texture red,
      final Texture green,
      final Texture blue,
      final float minX,
      final float minMapY,
      final float maxX,
      final float maxMapY,
      final float[] scales) {
    super(Type);
    set(red, green, blue, minX, minMapY, maxX, maxMapY, scales);
  }

  public PathTracedGIAttribute set(
      final Texture redTexture,
      final Texture greenTexture,
      final Texture blueTexture,
      final float minimumX,
      final float minimumMapY,
      final float maximumX,
      final float maximumMapY,
      final float[] decodeScales) {
    // The check runs before any field changes, so a rejected array leaves the attribute as it was.
    if (decodeScales.length != 12) {
      throw new IllegalArgumentException("RGB L1 SH needs 12 scales");
    }
    set(red, redTexture);
    set(green, greenTexture);
    set(blue, blueTexture);
    minX = minimumX;
    minMapY = minimumMapY;
    // Equal minimum and maximum give an infinite reciprocal, since float division by zero does not
    // throw.
    inverseWidth = 1f / (maximumX - minimumX);
    inverseHeight = 1f / (maximumMapY - minimumMapY);
    // The values are copied into this attribute's own array, so the caller may reuse or change its
    // array afterwards.
    System.arraycopy(decodeScales, 0, scales, 0, scales.length);
    return this;
  }

  private static void set(final TextureDescriptor<Texture> descriptor, final Texture texture) {
    descriptor.set(
        texture,
        Texture.TextureFilter.Linear,
        Texture.TextureFilter.Linear,
        Texture.TextureWrap.ClampToEdge,
        Texture.TextureWrap.ClampToEdge);
  }

  @Override
  public Attribute copy() {
    // The maximum corners come back as min + 1/inverse, which can differ from the original values
    // by float rounding.
    return new PathTracedGIAttribute(
        red.texture,
        green.texture,
        blue.texture,
        minX,
        minMapY,
        minX + 1f / inverseWidth,
        minMapY + 1f / inverseHeight,
        scales);
  }

  @Override
  public int compareTo(final Attribute other) {
    if (type != other.type) return type < other.type ? -1 : 1;
    // The cast only runs when both types match, and this class alone registers this Type.
    final PathTracedGIAttribute attribute = (PathTracedGIAttribute) other;
    // Handle subtraction gives the ordering; a null texture counts as handle 0. Bounds take no
    // part, so two attributes that differ only in bounds compare equal.
    int delta = handle(red.texture) - handle(attribute.red.texture);
    if (delta == 0) delta = handle(green.texture) - handle(attribute.green.texture);
    if (delta == 0) delta = handle(blue.texture) - handle(attribute.blue.texture);
    if (delta != 0) return delta;
    for (int i = 0; i < scales.length; i++) {
      delta = Float.compare(scales[i], attribute.scales[i]);
      if (delta != 0) return delta;
    }
    return 0;
  }

  private static int handle(final Texture texture) {
    return texture == null ? 0 : texture.getTextureObjectHandle();
  }
}
