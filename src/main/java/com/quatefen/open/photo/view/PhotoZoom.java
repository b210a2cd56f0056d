/*
 * Turns touch events into a zoom and pan matrix for one PhotoPage and animates between states.
 * handleEvent, called from EventLoop.dispatch, sets targetMatrix directly or through animateTo,
 * while PanHelper collects scroll and fling motion. step, driven per frame by
 * PhotoPage.advanceZoom, applies pending pan and advances the animation. getDisplayMatrix, used by
 * PhotoPage.draw, clamps the image to the view, blends startMatrix toward targetMatrix and puts
 * the fit matrix first. The image size is read back from the page, and the view size from
 * zoom.getScale() and zoom.getOffset().
 */
package com.quatefen.open.photo.view;

import android.graphics.Matrix;

public class PhotoZoom extends BaseRenderer implements EventLoop.MessageListener {
  private PhotoPage page;
  private PanHelper pan;
  /**
   * targetMatrix is where the zoom is heading, startMatrix is where an animation began,
   * currentMatrix is what gets drawn, and savedMatrix is the base for pinch scaling.
   */
  private Matrix startMatrix = new Matrix();
  private Matrix targetMatrix = new Matrix();
  private Matrix currentMatrix = new Matrix();
  private Matrix savedMatrix = new Matrix();
  private boolean updating = false;
  private float animProgress; // 0 to 1
  /**
   * Counts the frames left during which touch events are swallowed after a zoom settle.
   */
  private int settleFrames = 0;
  private int mode = 0;
  private boolean resetPending = false;

  public PhotoZoom(PhotoPage instance, BaseRenderer.ZoomState zoom, int mode) {
    this.zoom = zoom;
    this.page = instance;
    pan = new PanHelper();
    animProgress = 1.0f;
    this.mode = mode;
  }

  /**
   * Each call adds 0.1 to animProgress, so an animation lasts about ten frames. Once it finishes,
   * currentMatrix snaps to targetMatrix, which already carries the pan just applied.
   */
  public boolean step() {
    boolean needMoreFrame = pan.applyTo(targetMatrix);
    if (settleFrames > 0)
      settleFrames--;
    if (animProgress < 1.0f) {
      animProgress += 0.1f;
      needMoreFrame = true;
    } else {
      currentMatrix.set(targetMatrix);
    }
    return needMoreFrame;
  }

  /**
   * Skipped while animating. Maps the image corners to the screen: if the image is wider than the
   * view, a gap at either edge is closed, and if it is narrower it is centred; the same is done
   * vertically. The screen shift is scaled by fitScale / ratio: with a fit of 0.5 and a zoom of 2,
   * ratio is 1, so a 40 px gap gives 20 units, which the zoom turns back into 40 px. currentMatrix
   * is set too, so the correction shows without an animation.
   */
  private void clampToBounds() {
    if (this.animProgress < 1.0f)
      return;
    float[] vec = { 0, 0, page.getImageWidth(), page.getImageHeight() };
    Matrix m = getDisplayMatrix();
    m.mapPoints(vec);
    float w = zoom.getScale(), h = zoom.getOffset();
    float ratio = getMatrixScale(m);
    float leftTrigger = 0, topTrigger = 0;
    float correctionX = 0, correctionY = 0;
    if (vec[2] - vec[0] > w) {
      leftTrigger = 0;
      if (vec[0] > leftTrigger)
        correctionX = -vec[0];
      if (vec[2] < w)
        correctionX = w - vec[2];
    } else {
      float imgcx = vec[0] + (vec[2] - vec[0]) / 2.0f;
      correctionX = w / 2.0f - imgcx;
      if (!(Math.abs(correctionX) > 0.01f))
        correctionX = 0;
    }
    if (vec[3] - vec[1] > h) {
      topTrigger = 0;
      if (vec[1] > topTrigger)
        correctionY = -vec[1];
      if (vec[3] < h)
        correctionY = h - vec[3];
    } else {
      float imgcy = vec[1] + (vec[3] - vec[1]) / 2.0f;
      correctionY = h / 2.0f - imgcy;
      if (!(Math.abs(correctionY) > 0.01f))
        correctionY = 0;
    }
    if(correctionX != 0 || correctionY != 0) {
      Matrix fitMatrix = new Matrix();
      fitMatrix(fitMatrix);
      float fitScale = getMatrixScale(fitMatrix);
      Matrix newMatrix = new Matrix(targetMatrix);
      newMatrix.preTranslate((correctionX * fitScale / ratio),
              (correctionY * fitScale / ratio));
      targetMatrix.set(newMatrix);
      currentMatrix.set(newMatrix);
    }
  }

  protected void resetState() {
    pan.clear();
    targetMatrix.reset();
    resetPending = true;
    resetPan();
  }

  /**
   * Reads only the x scale entry, which equals the zoom factor while the matrix has no rotation or
   * skew.
   */
  private float getMatrixScale(Matrix m) {
    float[] vec = new float[9];
    m.getValues(vec);
    return vec[0];
  }

  public boolean isZoomed() {
    return getMatrixScale(targetMatrix) != 1.0f;
  }

  /**
   * clampToBounds calls getDisplayMatrix itself; the updating flag stops that inner call from
   * clamping again and recursing.
   */
  public Matrix getDisplayMatrix() {
    if (!updating) {
      updating = true;
      clampToBounds();
      updating = false;
    }
    Matrix matrix = new Matrix();
    float[] a = null, b = null;
    if (animProgress < 1.0f || resetPending) {
      resetPending = false;
      a = new float[9];
      b = new float[9];
      float[] c = new float[9];
      float animScale = ease(animProgress);
      startMatrix.getValues(a);
      targetMatrix.getValues(b);
      // Blends each of the nine values linearly by the eased progress; at 0.5 eased, scales of 1
      // and 2 give 1.5.
      for (int i = 0; i < 9; i++) {
        c[i] = a[i] * (1.0f - animScale) + b[i] * animScale;
      }
      currentMatrix.setValues(c);
    }
    fitMatrix(matrix);
    matrix.postConcat(getCurrentCopy());
    return matrix;
  }

  /**
   * Scales by the smaller of the width and height ratios between view and image, and centres the
   * image. A 2000x1000 image in a 1000x1000 view gets min(0.5, 1) = 0.5, so it shows as 1000x500,
   * centred vertically.
   */
  public void fitMatrix(Matrix m) {
    float w = page.getImageWidth();
    float h = page.getImageHeight();
    float dw = zoom.getScale();
    float dh = zoom.getOffset();

    // fit the whole image into the view
    float scale = dw / w;
    float scaleH = dh / h;
    if (scale > scaleH)
      scale = scaleH;

    m.reset();
    m.preTranslate(dw / 2.0f, dh / 2.0f);
    m.preScale(scale, scale);
    m.preTranslate(-w / 2.0f, -h / 2.0f);
  }

  @Override
  public boolean handleEvent(Object event) {
    // Returning true consumes the event, so EventLoop neither offers it to later listeners nor
    // calls its execute. Scroll and fling pass on PanHelper's answer.
    if (settleFrames > 0 && event instanceof MessageQueue2.TouchEvent) {
      return true;
    } else if (event instanceof MessageQueue2.Tap) {
      handleTap((MessageQueue2.Tap) event);
      return true;
    } else if (event instanceof MessageQueue2.Fling) {
      return pan.onFling((MessageQueue2.Fling) event);
    } else if (event instanceof MessageQueue2.Scroll) {
      return pan.onScroll((MessageQueue2.Scroll) event);
    } else if (event instanceof MessageQueue2.Scale) {
      applyScale(((MessageQueue2.Scale) event).amount);
      return true;
    } else if (event instanceof MessageQueue2.ZoomSettle) {
      settleScale();
      return true;
    } else if (event instanceof MessageQueue2.SaveState) {
      saveState();
      return true;
    }
    return false;
  }

  /**
   * Starts from savedMatrix on every call and amplifies the change from 1 by 2.5, so an amount of
   * 1.2 scales by 1.5 around the view centre.
   */
  private void applyScale(float f) {
    Matrix scaledMatrix = new Matrix();
    targetMatrix.set(savedMatrix);
    currentMatrix.set(savedMatrix);
    float cx = zoom.getScale() / 2.0f, cy = zoom.getOffset() / 2.0f;
    float df = 2.5f;
    scaledMatrix.set(scaleAround(cx, cy, ((f - 1.0f) * df + 1.0f)));
    targetMatrix.set(scaledMatrix);
  }

  private void saveState() {
    savedMatrix.set(getCurrentCopy());
  }

  /**
   * Locks out touch events for three frames, then animates back into range. A scale below 1
   * returns to the identity, and one above 3.9 is scaled by 3.9 / scale + 0.1, which is 0.88 at a
   * scale of 5.
   */
  private void settleScale() {
    settleFrames = 3;
    float scale = getMatrixScale(targetMatrix);
    if (scale > 3.9f) {
      float f = 3.9f / getMatrixScale(targetMatrix) + 0.1f;
      float cx = zoom.getScale() / 2.0f, cy = zoom.getOffset() / 2.0f;
      animateTo(scaleAround(cx, cy, f));
    } else if (scale < 1.0f) {
      animateTo(new Matrix());
    }
  }

  /**
   * Above 3.9, a tap resets both pan and zoom; otherwise it doubles the zoom around the tap point,
   * so repeated taps go 1, 2, 4 and then back to 1.
   */
  private void handleTap(MessageQueue2.Tap motionEvent) {
    float scale = getMatrixScale(targetMatrix);
    if (scale > 3.9f) {
      pan.clear();
      animateTo(new Matrix());
    } else {
      animateTo(scaleAround(motionEvent.event.getX(), motionEvent.event.getY(),
              2.0f));
    }
  }

  /**
   * Maps the screen point back through the inverse of currentMatrix, scales about that point and
   * reapplies currentMatrix, so the tapped point stays put on screen while the rest scales.
   */
  private Matrix scaleAround(float cx, float cy, float ss) {
    Matrix current = getCurrentCopy();
    Matrix inverse = new Matrix();
    current.invert(inverse);
    float vec[] = { cx, cy };
    inverse.mapPoints(vec);
    Matrix dscale = new Matrix();
    dscale.postTranslate(-vec[0], -vec[1]);
    dscale.postScale(ss, ss);
    dscale.postTranslate(vec[0], vec[1]);
    dscale.postConcat(current);
    return dscale;
  }

  private void animateTo(Matrix m) {
    animProgress = 0.0f;
    startMatrix.set(targetMatrix);
    targetMatrix.set(m);
  }

  private Matrix getCurrentCopy() {
    Matrix current = new Matrix();
    current.set(currentMatrix);
    return current;
  }

  protected void resetPan() {
    pan.overscroll = 0;
    pan.overscrolling = false;
  }

  /**
   * Holds pan input: a scroll adds to a velocity divided by the zoom, a fling adds a one-shot
   * offset, and overscroll tracks the motion absorbed at the page edges.
   */
  private class PanHelper {
    private float velocityX, velocityY;
    private Matrix offset = new Matrix();
    private float overscroll = 0;
    private boolean overscrolling = false;

    public boolean onScroll(MessageQueue2.Scroll motionEvent) {
      if (!isZoomed()) {
        return false;
      }
      float[] vec = { motionEvent.dx, motionEvent.dy };
      float scale = getMatrixScale(targetMatrix);
      vec[0] /= scale;
      vec[1] /= scale;

      velocityX += vec[0];
      velocityY += vec[1];
      return true;
    }

    public boolean onFling(MessageQueue2.Fling motionEvent) {
      if (!isZoomed()) {
        overscroll = 0;
        overscrolling = false;
        return false;
      }
      if (absorbOverscroll(motionEvent))
        return false;
      float[] vec = { -motionEvent.dx, -motionEvent.dy };
      float scale = getMatrixScale(targetMatrix);
      vec[0] /= scale;
      vec[1] /= scale;
      offset.preTranslate(vec[0], vec[1]);
      return true;
    }

    /**
     * Accumulate twitches, etc on left/right edge of page.
     * 
     * @param e scroll event; its dx may be adjusted
     * @return true if input should be ignored
     */
    private boolean absorbOverscroll(MessageQueue2.Fling e) {
      // An image narrower than zoom.scale absorbs every fling. Overscroll builds up when dx is
      // positive while the right edge sits exactly at zoom.scale, or when dx is negative, mode is
      // non-zero and the left edge sits at 0. Motion the other way first pays the overscroll back,
      // and on crossing zero dx becomes the remainder; for example, overscroll -30 and dx 50 leave
      // dx at 20.
      float[] vec = { 0, 0, page.getImageWidth(), page.getImageHeight() };
      Matrix disp = getDisplayMatrix();
      disp.mapPoints(vec);
      if (vec[2] - vec[0] < zoom.scale) {
        return true; // image narrower than the view
      }
      if (e.dx > 0) {
        if (vec[2] == zoom.scale) {
          overscroll += e.dx;
          overscrolling = true;
          return true;
        } else if (overscrolling) {
          if (overscroll < 0) {
            overscroll += e.dx;
            if (overscroll > 0) {
              e.dx += overscroll - e.dx;
              overscroll = 0;
              overscrolling = false;
            }
            return true;
          }
        }
      } else if (e.dx < 0) {
        if (mode != 0 && vec[0] == 0) {
          overscroll += e.dx;
          overscrolling = true;
          return true;
        } else if (overscrolling) {
          if (overscroll > 0) {
            overscroll += e.dx;
            if (overscroll < 0) {
              e.dx += overscroll - e.dx;
              overscroll = 0;
              overscrolling = false;
            }
            return true;
          }
        }
      }
      return false;
    }

    public void clear() {
      offset.reset();
      velocityX = 0;
      velocityY = 0;
    }

    public boolean applyTo(Matrix t) {
      // While either velocity is at least 5 in magnitude, it keeps panning by velocity/30 and
      // decays it by 15%
      // each frame (100 becomes 85, a move of about 2.83). Otherwise it applies the pending offset
      // once and clears.
      if ((Math.abs(velocityX) >= 5.0f || Math.abs(velocityY) >= 5.0f) && !overscrolling) {
        float ease = 0.15f;
        velocityX -= velocityX * ease;
        velocityY -= velocityY * ease;
        offset.preTranslate(velocityX / 30.0f, velocityY / 30.0f);
        t.preConcat(offset);
        offset.reset();
        return true;
      } else {
        t.preConcat(offset);
        clear();
        return false;
      }
    }

  }



}
