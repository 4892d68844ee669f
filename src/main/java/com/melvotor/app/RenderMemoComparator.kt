package com.melvotor.app

import kotlin.comparisons.compareValues

/** 按起始节次排序课程。 */
private class RenderMemoComparator : Comparator<Course> {
    /**
     * Ascending by startSection; courses starting in the same section compare equal.
     */
    override fun compare(o: Course, o1: Course): Int =
        compareValues(o.startSection, o1.startSection)
}
