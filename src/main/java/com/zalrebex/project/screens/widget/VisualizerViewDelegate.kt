package com.zalrebex.project.screens.widget

/** The holder of a VisualizerView. */
interface VisualizerViewDelegate
