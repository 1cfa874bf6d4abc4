/*
 * Animates a bitmap as a burst of colored dots drawn on a host view. The constructor samples a
 * 15-by-15 grid of bitmap pixels and gives each dot a random size, rise, sideways drift and fade
 * window around the center of the given bounds. It then animates a value from 0 to 1.4 along an
 * accelerating curve. The host calls drawFrame from its onDraw; each call moves every particle to
 * the current animated value, draws the visible ones and invalidates the host, which keeps frames
 * coming while the animator is started.
 */
package com.evnovik.flashlight.view;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Random;

public class PixelDissolveAnimator extends ValueAnimator {
    /**
     * Not final and package-visible; DissolveOverlayView reads it as the default dissolve length.
     */
    static long duration;
    private static final float maxRadius;
    private static final float spread;
    private static final float radius;
    private static final float minRadius;
    private static final Interpolator interpolator;
    private Paint paint;
    private Rect bounds;
    private View view;
    private Particle[] particles;

    private Particle createParticle(int color, Random rand) {
        Particle particle = new Particle();
        particle.color = color;
        particle.radius = radius;
        // About one particle in five grows toward a radius between radius and maxRadius; the rest
        // shrink toward one between minRadius and radius.
        if(rand.nextFloat() < 0.2F) {
            particle.endRadius = radius + (maxRadius - radius) * rand.nextFloat();
        } else {
            particle.endRadius = minRadius + (radius - minRadius) * rand.nextFloat();
        }

        float hRand = rand.nextFloat();
        // Rise is 20% to 38% of the bounds height. When hRand is 0.2 or more, it grows by up to
        // another 20%.
        particle.riseHeight = this.bounds.height() * (0.18F * rand.nextFloat() + 0.2F);
        particle.riseHeight = hRand < 0.2F?particle.riseHeight:particle.riseHeight + particle.riseHeight * 0.2F * rand.nextFloat();
        particle.horizontalSpeed = this.bounds.height() * (rand.nextFloat() - 0.5F) * 1.8F;
        // The same hRand shapes drift too: below 0.2 the full drift (up to ±0.9 of the bounds
        // height) is kept, from 0.2 to 0.8 it is scaled by 0.6, and above that by 0.3.
        particle.horizontalSpeed = hRand < 0.2F?particle.horizontalSpeed:(hRand < 0.8F?particle.horizontalSpeed * 0.6F:particle.horizontalSpeed * 0.3F);
        // These make the path a parabola that peaks at riseHeight when dx is half of
        // horizontalSpeed and returns to originY when dx equals it. E.g. rise 100 and speed 200
        // give curveA 2 and curveB -0.01, and at dx 100 the height is 2*100 - 0.01*10000 = 100.
        particle.curveA = 4.0F * particle.riseHeight / particle.horizontalSpeed;
        particle.curveB = -particle.curveA / particle.horizontalSpeed;
        // Start points are scattered within a square about 20dp wide around the bounds center, not
        // at the sampled pixel's position.
        particle.x = particle.originX = this.bounds.centerX() + spread * (rand.nextFloat() - 0.5F);
        particle.y = particle.originY = this.bounds.centerY() + spread * (rand.nextFloat() - 0.5F);
        // fadeInEnd lies in [0, 0.14) and fadeOutStart in [0, 0.4); together they cut a hidden
        // lead-in and a hidden tail out of the normalized timeline.
        particle.fadeInEnd = 0.14F * rand.nextFloat();
        particle.fadeOutStart = 0.4F * rand.nextFloat();
        particle.alpha = 1.0F;
        return particle;
    }

    /**
     * Returns whether the animator is started. When it is not, nothing is drawn and the host is
     * not invalidated, so frames stop after the end.
     */
    public boolean drawFrame(Canvas canvas) {
        boolean result = this.isStarted();
        if(result) {
            for(Particle p : this.particles) {
                p.advance((float) this.getAnimatedValue());
                if(p.alpha > 0.0F) {
                    this.paint.setColor(p.color);
                    // The pixel's own alpha is multiplied by the particle's fade, e.g. 255 at fade
                    // 0.5 gives 127.
                    this.paint.setAlpha((int)(Color.alpha(p.color) * p.alpha));
                    canvas.drawCircle(p.x, p.y, p.radius, this.paint);
                }
            }

            // Invalidating the whole host on each drawn frame triggers the next onDraw, which
            // drives the animation.
            this.view.invalidate();
        }

        return result;
    }

    @Override
    public void start() {
        super.start();
        // Only the bounds area is invalidated to draw the first frame; drawFrame invalidates the
        // whole view after that.
        this.view.invalidate(this.bounds);
    }

    public PixelDissolveAnimator(View view, Bitmap bitmap, Rect bounds) {
        this.paint = new Paint();
        this.bounds = new Rect(bounds);
        this.particles = new Particle[225];
        Random rand = new Random(System.currentTimeMillis());
        // Each step is a seventeenth of a side, and samples are taken at steps 1 to 15, so the
        // edge strips are skipped. E.g. a 170-pixel-wide bitmap is sampled at x = 10, 20, ...,
        // 150.
        int wStep = bitmap.getWidth() / 17;
        int hStep = bitmap.getHeight() / 17;

        for(int j = 0; j < 15; ++j) {
            for(int i = 0; i < 15; ++i) {
                int index = j * 15 + i;
                int color = bitmap.getPixel((i + 1) * wStep, (j + 1) * hStep);
                this.particles[index] = this.createParticle(color, rand);
            }
        }

        this.view = view;
        // The value runs to 1.4, not 1, so particles travel past the point where their arc returns
        // to the start height.
        this.setFloatValues(0.0F, 1.4F);
        this.setInterpolator(interpolator);
        this.setDuration(duration);
    }

    static {
        duration = 1024L;
        interpolator = new AccelerateInterpolator(0.6F);
        maxRadius = DensityUtils.dpToPx(5);
        spread = DensityUtils.dpToPx(20);
        radius = DensityUtils.dpToPx(2);
        minRadius = DensityUtils.dpToPx(1);
    }

    private class Particle {
        int color;
        float x;
        float y;
        float originX;
        float originY;
        float endRadius;
        float radius;
        float riseHeight;
        float horizontalSpeed;
        float curveA;
        float curveB;
        float alpha;
        float fadeInEnd;
        float fadeOutStart;

        public void advance(float t) {
            // The animated value is mapped to 0..1, and the particle is hidden outside its window.
            // E.g. fadeInEnd 0.1 and fadeOutStart 0.3 show it only from 0.1 to 0.7.
            float normalizedT = t / 1.4F;
            if(normalizedT < this.fadeInEnd || normalizedT > 1.0F - this.fadeOutStart) {
                this.alpha = 0.0F;
                return;
            }

            // The window is stretched back to 0..1 and then to 0..1.4, so every particle plays its
            // whole path inside its own window. With the window above, 0.4 becomes (0.4 - 0.1) /
            // 0.6 = 0.5.
            normalizedT = (normalizedT - this.fadeInEnd) / (1.0F - this.fadeInEnd - this.fadeOutStart);
            t = normalizedT * 1.4F;
            // The particle stays opaque for the first 70% of its window, then fades linearly to
            // zero, e.g. 0.85 gives alpha 0.5.
            this.alpha = 1.0F - (normalizedT < 0.7F?0.0F:(normalizedT - 0.7F) / 0.3F);
            float dx = this.horizontalSpeed * t;
            this.x = this.originX + dx;
            // The y value subtracts the parabola from originY, so positive heights move the dot up
            // the screen.
            this.y = (float)(this.originY - this.curveB * Math.pow(dx, 2.0D)) - this.curveA * dx;
            // The radius changes linearly, reaches endRadius at t = 1 and keeps going to t = 1.4;
            // a shrinking dot, from 2dp toward 1dp, ends at 0.6dp.
            this.radius = PixelDissolveAnimator.radius + (this.endRadius - PixelDissolveAnimator.radius) * t;
        }
    }
}
