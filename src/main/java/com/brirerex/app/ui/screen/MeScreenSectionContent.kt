package com.brirerex.app.ui.screen

import androidx.compose.runtime.Composer

/**
 * Holds the Me screen section as a Composer-and-Int function, capturing its selection handler and
 * click callbacks.
 */
private class MeScreenSectionContent(
    private val onSelect: (Any?) -> Unit,
    private val onClickA: () -> Unit,
    private val onClickB: () -> Unit,
    private val onClickC: () -> Unit,
    private val onClickD: () -> Unit,
    private val onClickE: () -> Unit,
    private val onClickF: () -> Unit,
    private val onClickG: () -> Unit,
    private val onClickH: () -> Unit,
    private val onClickI: () -> Unit,
    private val onClickJ: () -> Unit,
    private val onClickK: () -> Unit,
    private val onClickL: () -> Unit,
    private val onClickM: () -> Unit,
    private val onClickN: () -> Unit,
    private val onClickO: () -> Unit,
    private val flagsA: Int,
    private val flagsB: Int,
    private val flagsC: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changed values come fresh on each call. The three flag ints are fixed at
     * construction and go after the callbacks.
     */
    override fun invoke(composer: Composer, changed: Int) { buildMeScreenSection(onSelect, onClickA, onClickB, onClickC, onClickD, onClickE, onClickF, onClickG, onClickH, onClickI, onClickJ, onClickK, onClickL, onClickM, onClickN, onClickO, flagsA, flagsB, flagsC, composer, changed) }
}
