/*
 * Applies per-pixel effects to one ARGB image in software and draws the result through drawRGB.
 * Pixels come either from an Image through loadSource, or from an offscreen Image that callers
 * paint into after beginOffscreen; for the offscreen case, applyTint reads those pixels back and
 * turns the key-colour background transparent, so it has to run before draw. Setters store tint,
 * bilinear flag, rotation and scale in params. draw compares params with the snapshot from its
 * previous call and rebuilds the rotated or scaled pixels only when something changed, and also
 * rebuilds the blur when no earlier result exists. It then clips and draws, optionally adding or
 * subtracting onto a blend image. All working arrays live in one pool that is reused across
 * frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image effects: tint, rotation, scaling, blur, and blending.
 * Reuses pixel buffers between frames to avoid per-frame allocations.
 */
public class ImageEffect {
  /**
   * Offscreen target for beginOffscreen. It is replaced only when a larger size is requested, so
   * it can be bigger than width x height; that is why reads use width and height rather than the
   * image size.
   */
  private Image buffer;
  private Graphics graphics;
  /**
   * True after loadSource, false after beginOffscreen. It decides whether applyTint reads back the
   * offscreen image and which alpha rule the tint uses.
   */
  private boolean fromSource;

  // Indices into the pixel buffer pool
  private static final int BUF_TINTED = 0;       // tinted pixels
  private static final int BUF_TRANSFORMED = 1;  // rotated or scaled output
  private static final int BUF_BLEND = 2;        // blend destination
  private static final int BUF_BLUR_OUT = 3;     // blur output
  /**
   * Summed-area tables, one per channel, filled by buildSums and read by blur.
   */
  private static final int BUF_BLUR_GREEN = 4;
  private static final int BUF_BLUR_RED = 5;
  private static final int BUF_BLUR_BLUE = 6;
  private static final int BUF_BLUR_ALPHA = 7;
  private static final int BUF_SOURCE = 8;       // source/offscreen pixels

  /**
   * Pool indexed by the BUF_ constants. Each slot is allocated lazily by ensureBuffer and kept
   * between frames; reset empties all of them.
   */
  private int[][] buffers = new int[9][];

  private int originX, originY;
  private int width, height;
  /**
   * Scales are 10-bit fixed point, where 1024 means unchanged. Index 5 is bumped whenever the
   * pixels change, so draw notices new content even when the settings are equal.
   */
  private int[] params = new int[6];  // tint, bilinear, rotation, scaleX, scaleY, change counter
  /**
   * Copy of params taken at the end of draw. It is null until the first draw or after reset, which
   * forces a rebuild.
   */
  private int[] lastParams;
  /**
   * Output size written by rotate and read by draw right after. rotate may shrink rotatedHeight
   * when rows fall outside the source.
   */
  private int rotatedWidth, rotatedHeight;
  private int[] cornerX, cornerY;  // temp arrays for rotation calculation
  private int drawOffsetX, drawOffsetY;  // blur radius
  private int blendMode;  // 0=none, 1=add, other=subtract
  private Image blendImage;
  private static int[] keyColor;

  /**
   * Makes buffers[idx] hold at least minSize ints and returns true only when it allocated. A new
   * array replaces the old one without copying, so the contents are lost. With oversize the size
   * grows by a fifth, e.g. 1000 becomes 1200, so small later growth does not allocate again.
   */
  private boolean ensureBuffer(int idx, int minSize, boolean oversize) {
    if (buffers[idx] != null && minSize <= buffers[idx].length) {
      return false;
    }
    if (oversize) {
      minSize = minSize * 120 / 100;
    }
    buffers[idx] = new int[minSize];
    return true;
  }

  /** Load pixels from an image */
  public void loadSource(Image img, int x, int y, int transform) {
    fromSource = true;
    originX = x;
    originY = y;
    int w = img.getWidth();
    int h = img.getHeight();
    width = w;
    height = h;
    // Sized by w*h of this image; an existing larger array is kept.
    ensureBuffer(BUF_SOURCE, w * h, false);
    img.getRGB(buffers[BUF_SOURCE], 0, w, 0, 0, w, h);
    // The flip runs on BUF_SOURCE in place, using the width and height just stored.
    process(transform);
    params[5]++;  // mark the pixels as changed
  }

  /** Start off-screen rendering */
  public void beginOffscreen(int renderWidth, int renderHeight, int x, int y) {
    fromSource = false;
    originX = x;
    originY = y;
    width = renderWidth;
    height = renderHeight;

    // The image is recreated only when it is too small in either dimension. A smaller request
    // reuses the larger image, and its clip is left as it was.
    if (buffer == null || renderWidth > buffer.getWidth() || renderHeight > buffer.getHeight()) {
      buffer = Image.createImage(renderWidth, renderHeight);
      graphics = buffer.getGraphics();
      graphics.setClip(0, 0, renderWidth, renderHeight);
    }
    ensureBuffer(BUF_SOURCE, renderWidth * renderHeight, false);

    // One magenta key color shared across instances for transparency,
    // read back through an RGB image so it matches the device's pixel format
    if (keyColor == null) {
      keyColor = new int[] { 0xFFFF00FF };
      Image tiny = Image.createRGBImage(keyColor, 1, 1, false);
      tiny.getRGB(keyColor, 0, 1, 0, 0, 1, 1);
    }
    graphics.setColor(keyColor[0]);
    // Fills the area with the key colour so that applyTint can turn every pixel still equal to it
    // into transparent 0.
    graphics.fillRect(0, 0, renderWidth, renderHeight);
    params[5]++;
  }

  /**
   * Replaces each pixel equal to the key colour with 0, which is fully transparent, within the
   * first w*h entries.
   */
  private void clearKeyColor(int [] args, int w, int h) {
    int key = keyColor[0];
    for (int i = w * h; --i >= 0;) {
      if (args[i] == key) {
        args[i] = 0;
      }
    }
  }

  /**
   * True before the first draw, after reset, and whenever the change counter has moved since the
   * last draw.
   */
  private boolean isStale() {
    return lastParams == null || params[5] != lastParams[5];
  }

  public void applyTint(int tint) {
    int[] data;
    params[0] = tint;
    data = buffers[BUF_SOURCE];
    // Offscreen pixels are read back only when the counter shows a change since the last draw.
    // Tinting the same drawn frame again reuses the earlier read.
    if (!fromSource && isStale()) {
      buffer.getRGB(data, 0, width, 0, 0, width, height);
      clearKeyColor(data, width, height);
    }

    // 0xFF808080 is the neutral tint: every offset below comes out 0 for it. The tint buffer is
    // then left untouched, and currentBuffer falls back to BUF_SOURCE.
    if (tint != 0xFF808080) {
      ensureBuffer(BUF_TINTED, width * height, false);
      int[] dest = buffers[BUF_TINTED];
      int a = tint & 0xFF000000;
      // The channel offset is twice the distance from 0x80, kept in the channel's bit position.
      // For example, red 0xC0 gives (0xC00000 - 0x800000) << 1 = 0x800000, and red 0x40 gives
      // -0x800000. The top value 0xFF would give 0xFE, so it is raised to 0xFF to let a full tint
      // reach the maximum.
      int rOff = ((tint & 0x00FF0000) - 0x00800000) << 1;
      if (rOff == 0x00FE0000) rOff = 0x00FF0000;
      int gOff = ((tint & 0x0000FF00) - 0x00008000) << 1;
      if (gOff == 0x0000FE00) gOff = 0x0000FF00;
      int bOff = ((tint & 0x000000FF) - 0x00000080) << 1;
      if (bOff == 0x000000FE) bOff = 0x000000FF;
      int i;
      if (!fromSource) {
        // Offscreen pixels: fully transparent ones stay 0, and the rest take the tint's alpha
        // outright. Each channel is clamped to 0..255 after the offset.
        for (i = width * height; --i >= 0;) {
          int pixel = data[i];
          if ((pixel & 0xFF000000) == 0) {
            dest[i] = 0;
            continue;
          }
          int r = (pixel & 0x00FF0000) + rOff;
          if (r > 0x00FF0000) r = 0x00FF0000;
          else if (r < 0) r = 0;
          int g = (pixel & 0x0000FF00) + gOff;
          if (g > 0x0000FF00) g = 0x0000FF00;
          else if (g < 0) g = 0;
          int b = (pixel & 0x000000FF) + bOff;
          if (b > 0x000000FF) b = 0x000000FF;
          else if (b < 0) b = 0;
          dest[i] = a | r | g | b;
        }
      } else {
        // Loaded pixels keep their own alpha, scaled by the tint alpha. aMult holds that alpha
        // shifted left by 16, with 0xFF taken as 0x100 so a full tint alpha leaves the pixel alpha
        // unchanged.
        int aMult = a >>> 24;
        if (aMult == 0xFF) aMult = 0x100;
        aMult <<= 16;
        for (i = width * height; --i >= 0;) {
          int pixel = data[i];
          int r = (pixel & 0x00FF0000) + rOff;
          if (r > 0x00FF0000) r = 0x00FF0000;
          else if (r < 0) r = 0;
          int g = (pixel & 0x0000FF00) + gOff;
          if (g > 0x0000FF00) g = 0x0000FF00;
          else if (g < 0) g = 0;
          int b = (pixel & 0x000000FF) + bOff;
          if (b > 0x000000FF) b = 0x000000FF;
          else if (b < 0) b = 0;
          // The product lands in the top byte. For pixel alpha 0x80 and tint alpha 0x80, 0x80 *
          // 0x800000 = 0x40000000 gives alpha 0x40; tint alpha 0xFF gives 0x80 * 0x1000000 =
          // 0x80000000, which is alpha 0x80.
          dest[i] = ((pixel >>> 24) * aMult) & 0xFF000000 | r | g | b;
        }
      }
    }
    // Counted as a change even for the neutral tint, so the next draw rebuilds.
    params[5]++;
  }

  public void setRotation(int rotation) {
    params[2] = rotation;
  }

  /**
   * The pixels the transforms read: the tint output, unless params[0] holds the neutral tint.
   */
  private int[] currentBuffer() {
    return (params[0] != 0xFF808080) ? buffers[BUF_TINTED] : buffers[BUF_SOURCE];
  }

  /**
   * Renders the current pixels rotated by radians and scaled by scaleX and scaleY (1024 = 1) into
   * BUF_TRANSFORMED, packed row by row at rotatedWidth per row. It rotates the four corners to
   * find the output bounding box, then maps each output row back into the source with fixed-point
   * steps. For each row it works out how many pixels at each end fall outside the source, so only
   * the middle is sampled.
   */
  private void rotate(int radians, int scaleX, int scaleY) {
    int bufSize = (width * scaleX) >> 10;
    if (((height * scaleY) >> 10) > bufSize) {
      bufSize = (height * scaleY) >> 10;
    }
    // Room for the largest scaled side, grown by 362/256 (about 1.41) plus 2. For example, a side
    // of 100 gives 141 + 2 = 143, so a 143 x 143 buffer.
    bufSize = bufSize * 362 >> 8;
    bufSize += 2;
    ensureBuffer(BUF_TRANSFORMED, bufSize * bufSize, true);
    if (cornerY == null) {
      cornerX = new int[4];
      cornerY = new int[4];
    }
    int[] data = currentBuffer();
    int[] dest = buffers[BUF_TRANSFORMED];
    int j = 15;
    int sin = ImageCache.sin(radians);
    int cos = ImageCache.cos(radians);
    int w = width, h = height;
    // At scale 1024, x0..x1 spans -w..w, twice the half-width; draw uses the same doubling with
    // originX << 1.
    int x0 = (-w * scaleX) >> 10;
    int x1 = x0 + ((w << 1) * scaleX >> 10);
    int y0 = (-h * scaleY) >> 10;
    int y1 = y0 + ((h << 1) * scaleY >> 10);
    cornerX[0] = x0 * cos - y0 * sin;
    cornerY[0] = y0 * cos + x0 * sin;
    cornerX[1] = x1 * cos - y0 * sin;
    cornerY[1] = y0 * cos + x1 * sin;
    cornerX[2] = x1 * cos - y1 * sin;
    cornerY[2] = y1 * cos + x1 * sin;
    cornerX[3] = x0 * cos - y1 * sin;
    cornerY[3] = y1 * cos + x0 * sin;

    // Min and max start at the int extremes so the first corner always replaces them.
    int minX = 0x7FFFFFFF, maxX = 0x80000000, minY = 0x7FFFFFFF, maxY = 0x80000000;
    j = 4;
    while (--j >= 0) {
      if (cornerX[j] > maxX) maxX = cornerX[j];
      if (cornerX[j] < minX) minX = cornerX[j];
      if (cornerY[j] > maxY) maxY = cornerY[j];
      if (cornerY[j] < minY) minY = cornerY[j];
    }
    // Get mapped positions, left/right and top/bottom
    int startX = minX >> 16;
    int startY = minY >> 16;
    int endX = maxX >> 16;
    int endY = maxY >> 16;
    // Enlarge the picture by one unit on each axis
    endX++;
    endY++;
    // Calculate the mapped width and height
    rotatedWidth = endX - startX;
    // A degenerate box still gets one pixel, so the row loops and draw have a non-zero size.
    if (rotatedWidth == 0) {
      rotatedWidth = 1;
    }
    rotatedHeight = endY - startY;
    if (rotatedHeight == 0) {
      rotatedHeight = 1;
    }
    int destWidth = rotatedWidth;
    // Use inverse mapping, calculate the mapped color
    sin = ImageCache.sin(-radians);
    cos = ImageCache.cos(-radians);
    // Per-output-pixel steps in source units with 15 fractional bits (sampling shifts by 15). They
    // are divided by the scale, so a larger scale moves less through the source per output pixel.
    int stepSinX = (sin << 10) / scaleX;
    int stepSinY = (sin << 10) / scaleY;
    int stepCosX = (cos << 10) / scaleX;
    int stepCosY = (cos << 10) / scaleY;
    // Source position of the top-left output pixel. w << 14 and h << 14 are half the source size
    // in these units, moving the origin from the centre to the corner.
    int fx = startX * stepCosX - startY * stepSinX + (w << 14);
    int fy = startY * stepCosY + startX * stepSinY + (h << 14);
    boolean bilinear = this.params[1] == 1;
    // Lowest inside coordinate: 0 for nearest sampling, and one source pixel below 0 (-32768) for
    // bilinear, so positions just past the left or top edge are still sampled.
    int maxEnd = bilinear ? (-32768) : 0;
    int startIndex;  // transparent pixels at the start of the row
    int endIndex;    // transparent pixels at the end of the row
    int startLimit;
    int endLimit;
    boolean containsCenter = false;  // whether a row has been drawn yet
    int fetchX;
    int fetchY;
    int index = 0;  // index into dest
    int tempIndex;
    int tempI;
    int tempJ;
    int moveSteps;
    int rightEdgeX;
    int rightEdgeY;
    j = rotatedHeight;
    while (--j >= 0) {
      fetchX = fx;
      fetchY = fy;
      // The next row starts one step further along the rotated vertical axis.
      fx -= stepSinX;
      fy += stepCosY;
      startIndex = 0;
      endIndex = 0;
      int k = 0;
      // Two passes, k = 0 for the x axis and k = 1 for y. The pixels skipped at each end of the
      // row are the larger of the two axes' counts.
      while (k < 2) {
        int axis, step, len, borderExtent;
        startLimit = 0;
        endLimit = 0;
        if (k == 0) {
          axis = fetchX;
          step = stepCosX;
          len = w;
        } else {
          axis = fetchY;
          step = stepSinY;
          len = h;
        }
        // Exclusive upper limit: len source pixels in 15-bit fixed point.
        borderExtent = len << 15;
        // Pixels before the row enters the source, starting below the lower border
        if (axis < maxEnd) {
          startLimit = destWidth;
          if (step > 0) {
            // Counts the whole steps needed to reach maxEnd, plus one when the last step still
            // falls short. For example, axis -100000 with maxEnd 0 and step 40000 takes 2 steps to
            // -20000, still below, so 3 pixels are skipped. A step of 0 or less never enters, so
            // the whole row is skipped.
            moveSteps = -(axis - maxEnd) / step;
            rightEdgeX = axis + moveSteps * step;
            // Check whether still below the lower border
            if (rightEdgeX < maxEnd) {
              startLimit = moveSteps + 1;
            } else {
              startLimit = moveSteps;
            }
          }
        } // Pixels before the row enters the source, starting past the upper border
        else {
          if (axis >= borderExtent) {
            startLimit = destWidth;
            if (step < 0) {
              // The same count from the upper border for a row moving downward; a step of 0 or
              // more never comes back inside.
              moveSteps = (axis - borderExtent) / (-step);
              rightEdgeX = axis + moveSteps * step;
              // Check whether still past the upper border
              if (rightEdgeX >= borderExtent) {
                moveSteps += 1;
              }
              startLimit = moveSteps;
            }
          }
        }
        // Position of the last pixel of the row
        rightEdgeX = axis + destWidth * step - step;
        // Pixels after the row leaves the source, ending below the lower border
        if (rightEdgeX < maxEnd) {
          endLimit = destWidth;
          if (step < 0) {
            // Counting back from the last pixel: how many trailing pixels lie below the lower
            // border, plus one when the boundary step is still outside.
            moveSteps = (rightEdgeX - maxEnd) / step;
            rightEdgeY = rightEdgeX - moveSteps * step;
            // Check whether still below the lower border
            if (rightEdgeY < maxEnd) {
              endLimit = moveSteps + 1;
            } else {
              endLimit = moveSteps;
            }
          }
        } // Pixels after the row leaves the source, ending past the upper border
        else {
          if (rightEdgeX >= borderExtent) {
            endLimit = destWidth;
            if (step > 0) {
              moveSteps = (rightEdgeX - borderExtent) / step;
              rightEdgeY = rightEdgeX - moveSteps * step;
              // Check whether still past the upper border
              if (rightEdgeY >= borderExtent) {
                moveSteps += 1;
              }
              endLimit = moveSteps;
            }
          }
        }
        // Record the largest margins of both axes
        if (endLimit > endIndex) {
          endIndex = endLimit;
          // Exceed dest picture
          if (endIndex >= destWidth) {
            // Once either end covers the whole row there is nothing to draw, so the other axis
            // need not be checked.
            endIndex = destWidth;
            break;
          }
        }
        if (startLimit > startIndex) {
          startIndex = startLimit;
          // Exceed dest picture
          if (startIndex >= destWidth) {
            startIndex = destWidth;
            break;
          }
        }
        k += 1;
      }
      // Row lies entirely outside the original pixels
      if (startIndex + endIndex >= destWidth) {
        // After a drawn row, all remaining rows are outside too
        if (containsCenter) {
          // The visible part of a rotated rectangle is convex, so after a drawn row every later
          // row is outside as well. The current row and the j rows left are dropped from the
          // height, and the method ends.
          rotatedHeight -= j + 1;
          return;
        }
        else {
          // Don't render, shorten the length
          rotatedHeight = rotatedHeight - 1;
          // Leading empty rows are dropped without moving index, so the output starts at the first
          // visible row.
          continue;
        }
      }
      // Skip to the first visible pixel
      if (startIndex != 0) {
        // Moves the source position past the skipped leading pixels.
        fetchX += startIndex * stepCosX;
        fetchY += startIndex * stepSinY;
      }
      // Draw the line
      containsCenter = true;

      // mapSize is the end of this row in dest. index holds the start of the current row, because
      // each drawn row writes exactly destWidth entries.
      int mapSize = index + destWidth;
      tempIndex = startIndex + index;
      tempJ = mapSize - endIndex;
      // Draw the transparent pixels of the two sides
      for (tempI = index; tempI < tempIndex; tempI += 1) {
        dest[tempI] = 0;
      }
      if (bilinear == false) {
        for (index = tempIndex; index < tempJ; index += 1) {
          // Nearest sampling truncates the 15-bit position to whole source pixels, row-major with
          // stride w.
          dest[index] = data[(fetchX >> 15) + (fetchY >> 15) * w];
          fetchX += stepCosX;
          fetchY += stepSinY;
        }
      } else {
        for (index = tempIndex; index < tempJ; index += 1) {
          // Bilinear sampling gets positions with 8 fractional bits: the 15-bit value shifted
          // right by 7.
          dest[index] = ImageCache.sampleBilinear(data, fetchX >> 7, fetchY >> 7, w, h);
          fetchX += stepCosX;
          fetchY += stepSinY;
        }
      }
      for (index = tempJ; index < mapSize; index += 1) {
        dest[index] = 0;
      }
    }
  }

  /**
   * Stores the horizontal and vertical blur radii that draw passes to blur.
   */
  public void setDrawOffset(int offsetX, int offsetY) {
    if (offsetX != drawOffsetX || offsetY != drawOffsetY) {
      drawOffsetX = offsetX;
      drawOffsetY = offsetY;
    }
  }


  /**
   * Draws the effect so that the point originX, originY of the pixels lands on anchorX, anchorY. A
   * rebuild happens on the first draw or when any params entry differs from the last draw.
   * Rotation takes precedence over plain scaling, and blur and blending apply to whichever buffer
   * results.
   */
  public void draw(Graphics g, int anchorX, int anchorY) {
    int i = 0;
    boolean updateBuffer = true;
    if (lastParams != null) {
      updateBuffer = false;
      for (i = 6; --i >= 0;) {
        if (lastParams[i] != params[i]) {
          updateBuffer = true;
          break;
        }
      }
    } else {
      lastParams = new int[6];
      updateBuffer = true;
    }

    int drawWidth = width;
    int drawHeight = height;
    // Calculate the scaled width & height
    int previousWidth = width * params[3] >> 10;
    // Scaled size in 10-bit fixed point, at least 1; e.g. width 100 at scale 512 gives 50.
    previousWidth = previousWidth <= 0 ? 1 : previousWidth;
    int previousHeight = height * params[4] >> 10;
    previousHeight = previousHeight <= 0 ? 1 : previousHeight;

    int[] data = currentBuffer();  // decide which buffer to use
    int destX = originX, destY = originY;
    if (params[2] != 0) {
      if (updateBuffer) {
        rotate(params[2], params[3], params[4]);
      }
      int sin = ImageCache.sin(params[2]);
      int cos = ImageCache.cos(params[2]);
      // The origin measured from the centre in doubled units (2*originX - width), matching the
      // doubled corners rotate uses, then scaled.
      destX = (originX << 1) - width;
      destY = (originY << 1) - height;
      destX = (destX * params[3]) >> 10;
      destY = (destY * params[4]) >> 10;

      drawWidth = rotatedWidth;
      drawHeight = rotatedHeight;
      // Rotates the offset, adds drawWidth << 15 and shifts by 16, which adds half the rotated
      // width. This places the origin relative to the rotated output's top-left corner.
      int rotatedX = (destX * cos - destY * sin + (drawWidth << 15)) >> 16;
      destY = (destY * cos + destX * sin + (drawHeight << 15)) >> 16;
      destX = rotatedX;
      data = buffers[BUF_TRANSFORMED];
    } else if ((params[3] != 1024) || (params[4] != 1024)) {
      ensureBuffer(BUF_TRANSFORMED, previousWidth * previousHeight, true);
      int index = 0;
      int[] dest = buffers[BUF_TRANSFORMED];
      if (updateBuffer) {
        int fx = 0; // point to the pixel location of original picture
        int fy = 0;
        // Source step per output pixel with 10 fractional bits; mapping 100 source columns into 50
        // gives 2048, which samples every second column.
        int stepX = (width << 10) / previousWidth;
        int stepY = (height << 10) / previousHeight;
        if (this.params[1] == 0) {  // doesn't use bilinear
          // Nearest-neighbour sampling in 10-bit fixed point, unrolled by eight
          for (i = previousHeight; --i >= 0;) {
            int vbase = (fy >> 10) * width;
            int hfract = 0;
            // Each pass of the while loop writes one pixel, plus eight more when more than eight
            // remain, so exactly previousWidth pixels are written per row.
            int j = previousWidth;
            while (--j >= 0) {
              dest[index] = data[vbase + (hfract >> 10)];
              index += 1;
              hfract += stepX;
              if (j > 8) {
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                dest[index] = data[vbase + (hfract >> 10)];
                hfract += stepX;
                index += 1;
                j -= 8;
              }
            }
            fy += stepY;
          }
        }
        else {
          // Use bilinear, with coordinates in 8-bit fixed point
          for (i = previousHeight; --i >= 0;) {
            // Shifting the 10-bit positions right by 2 gives the 8 fractional bits sampleBilinear
            // receives here.
            int sampleY = fy >> 2;
            int j = previousWidth;
            fx = 0;
            while (--j >= 0) {
              dest[index] = ImageCache.sampleBilinear(data, fx >> 2, sampleY, width, height);
              index += 1;
              fx += stepX;
            }
            fy += stepY;
          }
        }
      }
      data = buffers[BUF_TRANSFORMED];
      drawWidth = previousWidth;
      drawHeight = previousHeight;
      // The origin moves with the scale so it stays on the same source pixel.
      destX = (destX * params[3]) >> 10;
      destY = (destY * params[4]) >> 10;
    }
    // Radii of 0 or 1 apply no blur; without a rebuild the last blur output is drawn again.
    if (drawOffsetX > 1 || drawOffsetY > 1) {
      data = updateBuffer || buffers[BUF_BLUR_OUT] == null
          ? blur(data, drawWidth, drawHeight, drawOffsetX, drawOffsetY) : buffers[BUF_BLUR_OUT];
    }

    // Subtracting the transformed origin places it on the anchor.
    drawPixels(g, data, anchorX - destX, anchorY - destY, drawWidth, drawHeight);
    // The snapshot is taken only after drawing, so the next call compares against what was just
    // shown.
    saveParams();
  }

  private void saveParams() {
    int j = 6;
    while (--j >= 0) {
      lastParams[j] = params[j];
    }
  }

  /**
   * Box blur of args (wid x hei ARGB) with radii xRadius and yRadius, returned in BUF_BLUR_OUT.
   * buildSums fills a summed-area table per channel, so each output pixel costs four lookups per
   * channel whatever the radius.
   */
  public int[] blur(int[] args, int wid, int hei, int xRadius, int yRadius) {
    int[] alpha, red, green, blue;
    int index = 0, width = wid, height = hei;
    int temp, rgb, multiplier, i, j;
    // Avoid going beyond the list
    int startX, endX, startY, endY, targetEndX;

    if (xRadius < 1) xRadius = 1;
    if (yRadius < 1) yRadius = 1;
    // Calculate the sum board
    buildSums(args, width, height);

    int[] dest = buffers[BUF_BLUR_OUT];
    // Reciprocal of the full box area in 16-bit fixed point; radii 2 and 2 give a 5 x 5 box, so
    // 65536 / 25 = 2621.
    multiplier = 65536 / (((xRadius << 1) + 1) * ((yRadius << 1) + 1));
    alpha = buffers[BUF_BLUR_ALPHA];
    red = buffers[BUF_BLUR_RED];
    green = buffers[BUF_BLUR_GREEN];
    blue = buffers[BUF_BLUR_BLUE];

    for (j = 0; j < height; ++j) {
      // Near the edges the box is clipped but still divided by the full area, so edge pixels come
      // out darker and more transparent. startY is the row just above the box, -1 at the top.
      startY = j - yRadius - 1;
      if (startY < 0) {
        startY = -1;
      }
      endY = j + yRadius;
      if (endY >= height) {
        endY = height - 1;
      }

      // Avoid calculating repeatedly
      startY *= width;
      endY *= width;
      for (i = 0; i < width; ++i) {
        // The column just left of the box, -1 when the box starts at the left edge.
        startX = i - xRadius - 1;
        if (startX < 0) {
          startX = -1;
        }
        endX = i + xRadius;
        if (endX >= width) {
          endX = width - 1;
        }
        targetEndX = endX + endY;
        // Box sum from the summed-area table: bottom-right plus the entry above-left of the box
        // minus the entries just left of and just above it.
        dest[index] = ((((alpha[targetEndX] + sumAt(alpha, startX, startY) - sumAt(alpha, startX, endY) - sumAt(alpha, endX, startY)) * multiplier) >> 16) << 24);
        temp = red[targetEndX] + sumAt(red, startX, startY) - sumAt(red, startX, endY) - sumAt(red, endX, startY);
        // Red sums are in plain 0..255 units, so the sum times multiplier is the average shifted
        // left by 16, already in red's position; the mask keeps that byte.
        rgb = (temp * multiplier) & 0x00FF0000;
        dest[index] |= rgb;
        temp = green[targetEndX] + sumAt(green, startX, startY) - sumAt(green, startX, endY) - sumAt(green, endX, startY);
        rgb = (temp * multiplier) >> 16;
        dest[index] |= rgb << 8;
        temp = blue[targetEndX] + sumAt(blue, startX, startY) - sumAt(blue, startX, endY) - sumAt(blue, endX, startY);
        rgb = (temp * multiplier) >> 16;
        dest[index] |= rgb;
        ++index;
      }
    }
    return dest;
  }

  /** A summed-area entry, 0 left of the first column or above the first row (x or row below 0). */
  private static int sumAt(int[] map, int x, int rowStart) {
    return x < 0 || rowStart < 0 ? 0 : map[x + rowStart];
  }

  /**
   * Fills the four channel tables with inclusive prefix sums: each entry is the channel total over
   * every pixel at or above and at or left of it. The top row is a running sum. Each later row
   * starts by adding the entry above, and its other entries use left + above - above-left + own
   * value; e.g. a 2 x 2 image of ones gives 1, 2, 2, 4. i keeps counting across rows, so targets
   * stay row-major.
   */
  private void buildSums(int[] args, int wid, int hei) {
    int sum, startI, i, j, target;
    int[] map;
    startI = wid * hei;
    // Also sizes the output array for blur. Entries reach 255 * wid * hei, which fits in an int
    // for images up to about 8.4 million pixels.
    ensureBuffer(BUF_BLUR_OUT, startI, true);
    ensureBuffer(BUF_BLUR_ALPHA, startI, true);
    ensureBuffer(BUF_BLUR_GREEN, startI, true);
    ensureBuffer(BUF_BLUR_RED, startI, true);
    ensureBuffer(BUF_BLUR_BLUE, startI, true);
    map = buffers[BUF_BLUR_ALPHA];
    map[0] = args[0] >>> 24;  // Alpha

    target = 0;
    i = 1;
    startI = i + wid - 1;
    while (i < startI) {
      target = i;
      map[target] = (args[target] >>> 24) + map[target - 1];
      i += 1;
    }
    j = hei;
    while (--j >= 1) {
      target = i;
      map[target] = (args[target] >>> 24) + map[target - wid];
      i += 1;
      startI = i + wid - 1;
      while (i < startI) {
        target = i;
        map[target] = (args[target] >>> 24) + map[target - 1] - map[target - wid - 1] + map[target - wid];
        i += 1;
      }
    }
    sum = 1;
    int rgbIndex;
    // Green (shift 8) first, then red (shift 16)
    while (sum <= 2) {
      rgbIndex = sum << 3;
      int[] map2 = buffers[BUF_BLUR_GREEN];
      if (sum == 2) {
        map2 = buffers[BUF_BLUR_RED];
      }
      map2[0] = (args[0] >>> rgbIndex) & 255;
      target = 0;
      i = 1;
      startI = i + wid - 1;
      while (i < startI) {
        target = i;
        map2[target] = ((args[target] >>> rgbIndex) & 255) + map2[target - 1];
        i += 1;
      }
      j = hei;
      while (--j >= 1) {
        target = i;
        map2[target] = ((args[target] >>> rgbIndex) & 255) + map2[target - wid];
        i += 1;
        startI = i + wid - 1;
        while (i < startI) {
          target = i;
          map2[target] = ((args[target] >>> rgbIndex) & 255) + map2[target - 1] - map2[target - wid - 1] + map2[target - wid];
          i += 1;
        }
      }
      ++sum;
    }
    map = buffers[BUF_BLUR_BLUE];
    map[0] = args[0] & 255;
    target = 0;
    i = 1;
    startI = i + wid - 1;
    while (i < startI) {
      target = i;
      map[target] = (args[target] & 255) + map[target - 1];
      i += 1;
    }
    j = hei;
    while (--j >= 1) {
      target = i;
      map[target] = (args[target] & 255) + map[target - wid];
      i += 1;
      startI = i + wid - 1;
      while (i < startI) {
        target = i;
        map[target] = (args[target] & 255) + map[target - 1] - map[target - wid - 1] + map[target - wid];
        i += 1;
      }
    }

  }
  /** Draw pixels within the clip, optionally blended onto the blend image */
  private void drawPixels(Graphics g, int[] data, int destX, int destY, int srcWidth, int srcHeight) {
    // Exclusive right and bottom clip edges.
    int clipRight = g.getClipX() + g.getClipWidth();
    int clipBottom = g.getClipY() + g.getClipHeight();

    // Out of clip
    if (((destX >= clipRight) || (destY >= clipBottom)) ||
        ((destX + srcWidth <= g.getClipX()) || (destY + srcHeight <= g.getClipY()))) {
      // Nothing overlaps the clip rectangle.
      return;
    }
    int anchorX = destX;
    int anchorY = destY;
    int offsetX = 0;
    int offsetY = 0;
    int width = srcWidth;
    int height = srcHeight;
    // The right and bottom edges are trimmed to the clip. The left and top are trimmed only where
    // they go below 0, with offsetX and offsetY moving into the source by the same amount.
    if (anchorX + srcWidth > clipRight) {
      width -= anchorX + srcWidth - clipRight;
    }
    // Process the bottom edge
    if (anchorY + srcHeight > clipBottom) {
      height -= anchorY + srcHeight - clipBottom;
    }
    if (anchorX < 0) {
      offsetX -= anchorX;
      width += anchorX;
      anchorX = 0;
    }
    if (anchorY < 0) {
      offsetY -= anchorY;
      height += anchorY;
      anchorY = 0;
    }

    // Mode 0 draws the pixels with their alpha; the start offset and the srcWidth stride skip the
    // trimmed area.
    if (this.blendMode == 0) {
      // no blend
      g.drawRGB(data, offsetY * srcWidth + offsetX, srcWidth, anchorX, anchorY, width, height, true);
    } else {
      // blend mode; copy the background area from the blend image
      ensureBuffer(BUF_BLEND, srcWidth * srcHeight, true);
      int[] dest = buffers[BUF_BLEND];
      // The background is read at the same screen position into the same offset and stride, so
      // dest[i] lines up with data[i].
      blendImage.getRGB(dest, offsetY * srcWidth + offsetX, srcWidth, anchorX, anchorY, width, height);

      // Add or subtract the alpha-weighted source, per channel
      int i, pixel, rgb, srcAlpha, c1, red, green, blue;
      if (this.blendMode == 1) {
        // ADD
        for (i = srcWidth * srcHeight; --i >= 0;) {
          pixel = dest[i];
          rgb = data[i];
          srcAlpha = rgb >>> 24;
          // Red and blue are multiplied by the alpha together: they sit 16 bits apart and each
          // product is at most 0xFF * 0xFF, so neither spills into the other. For example, red
          // 0x80 at alpha 0xFF gives 0x80 * 0xFF >> 8 = 0x7F. Green lies between them and is done
          // on its own.
          c1 = (rgb & 0x00FF00FF) * srcAlpha >> 8;
          red = (pixel & 0x00FF0000) + (c1 & 0x00FF0000);
          if (red > 0x00FF0000) red = 0x00FF0000;
          green = (pixel & 0x0000FF00) + ((rgb & 0x0000FF00) * srcAlpha >> 8 & 0x0000FF00);
          if (green > 0x0000FF00) green = 0x0000FF00;
          blue = (pixel & 0x000000FF) + (c1 & 0x000000FF);
          if (blue > 0x000000FF) blue = 0x000000FF;
          // The result has alpha 0, so it is drawn with processAlpha false, as opaque.
          dest[i] = red | green | blue;
        }
      } else {
        // SUBTRACT
        for (i = srcWidth * srcHeight; --i >= 0;) {
          pixel = dest[i];
          rgb = data[i];
          srcAlpha = rgb >>> 24;

          c1 = (rgb & 0x00FF00FF) * srcAlpha >> 8;
          // Subtract clamps each channel at 0, where add clamps at 255.
          red = (pixel & 0x00FF0000) - (c1 & 0x00FF0000);
          if (red < 0) red = 0x00000000;

          green = (pixel & 0x0000FF00) - ((rgb & 0x0000FF00) * srcAlpha >> 8 & 0x0000FF00);
          if (green < 0) green = 0x00000000;

          blue = (pixel & 0x000000FF) - (c1 & 0x000000FF);
          if (blue < 0) blue = 0x00000000;
          dest[i] = red | green | blue;
        }
      }
      g.drawRGB(dest, offsetY * srcWidth + offsetX, srcWidth, anchorX, anchorY, width, height, false);
    }
  }

  public Graphics getGraphics() {
    return graphics;
  }

  /**
   * Returns params[0], the value last stored by applyTint.
   */
  public int getAngle() {
    return params[0];
  }

  /**
   * 10-bit fixed point, where 1024 keeps the size. It takes effect at the next draw, which sees
   * the params change.
   */
  public void setScale(int sx, int sy) {
    params[3] = sx;
    params[4] = sy;
  }

  public void setBilinear(boolean use) {
    params[1] = use ? 1 : 0;
  }

  /**
   * Mode 0 draws normally, 1 adds, and any other value subtracts; img is read whenever the mode is
   * not 0.
   */
  public void setBlend(int mode, Image img) {
    blendMode = mode;
    blendImage = img;
  }

  /**
   * Reorients BUF_SOURCE in place through ImageCache.flipPixels; it does not bump the change
   * counter itself.
   */
  public void process(int mirror) {
    ImageCache.flipPixels(buffers[BUF_SOURCE], width, height, mirror);
  }

  /**
   * Drops every pooled array, the snapshot and the offscreen image, so the next draw rebuilds.
   * BUF_SOURCE is gone as well, so pixels must be loaded again before draw.
   */
  public void reset() {
    int length = buffers.length;
    while (--length >= 0) {
      buffers[length] = null;
    }
    lastParams = null;
    releaseGraphics();
  }

  public void releaseGraphics() {
    graphics = null;
    buffer = null;
  }

  /**
   * Returns the live snapshot array, not a copy; it is null before the first draw.
   */
  public int[] getLastParams() {
    return lastParams;
  }
}
