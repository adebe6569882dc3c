package ng.facededup.live.ui

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import ng.facededup.live.R

/**
 * Onest variable font.
 * Each weight resolves to its own Font backed by R.font.onest with the wght
 * axis set to that weight, so every weight renders as a true weight.
 */
@OptIn(ExperimentalTextApi::class) // variable-font axes (Font(resId, weight, variationSettings))
val Onest = FontFamily(
    Font(
        R.font.onest,
        FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400)),
    ),
    Font(
        R.font.onest,
        FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500)),
    ),
    Font(
        R.font.onest,
        FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600)),
    ),
    Font(
        R.font.onest,
        FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700)),
    ),
)
