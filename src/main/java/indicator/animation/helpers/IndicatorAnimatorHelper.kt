/*
 * Offers static hooks that take an indicator animator with a progress or offset value, and leave
 * the animator unchanged.
 */
package indicator.animation.helpers

import com.yandex.div.internal.widget.indicator.animations.IndicatorAnimator

object IndicatorAnimatorHelper {
    // Intentionally a no-op.
    @JvmStatic
    fun setAnimatorProgress(animator: IndicatorAnimator, progress: Float) {
    }

    // Intentionally a no-op.
    @JvmStatic
    fun setAnimatorOffset(animator: IndicatorAnimator, offset: Float) {
    }
}
