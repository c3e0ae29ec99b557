// Stands in for the Div kit's IndicatorAnimator (type only).
package com.yandex.div.internal.widget.indicator.animations;

public interface IndicatorAnimator {
}
