// Stand-in for Expo's UseCSSProps decorator. It would add React Native's style props (border,
// background, shadow) to a view; no style reaches a view here, so it adds none.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
