/*
 * Draws a week header by hand. The left column of width timeW holds the month label, and seven
 * equal columns show each day's weekday character, its day of month and, when that day falls in a
 * different month from Monday, a small month tag. The week comes from weekMonday, or from the
 * current week through mondayOf when it is null. Setting weekMonday triggers a redraw. Today is
 * drawn in white on a filled pill, and every other color is picked from the night-mode flag read
 * at construction.
 */
package com.melvotor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Calendar

/**
 * 自绘周头部：月份 + 星期 + 日期。
 */
class WeekHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density + 0.5f
    private fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    /**
     * onDraw labels offset 0 as 一 and treats offsets 5 and 6 as the weekend, so this is meant to
     * be the Monday of the shown week.
     */
    var weekMonday: Calendar? = null
        set(v) { field = v; invalidate() }

    /** 左侧时间列宽度 */
    val timeW: Float = dp(42f)

    private val weekChars = arrayOf("一", "二", "三", "四", "五", "六", "日")

    /**
     * Read once when the view is created, so the paints keep the colors chosen at that moment.
     */
    private val dark = (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES

    private fun col(light: Int, darkC: Int) = if (dark) darkC else light

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = col(Color.parseColor("#EFF1F4"), Color.parseColor("#262B36"))
        strokeWidth = dp(0.7f)
    }
    private val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = col(Color.parseColor("#9AA1AD"), Color.parseColor("#8A90A0"))
        textSize = sp(11f)
        textAlign = Paint.Align.CENTER
    }
    private val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = col(Color.parseColor("#4A5060"), Color.parseColor("#D6DAE6"))
        textSize = sp(13f)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val todayTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = sp(12.5f)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val monthPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = col(Color.parseColor("#9AA1AD"), Color.parseColor("#8A90A0"))
        textSize = sp(10f)
        textAlign = Paint.Align.CENTER
    }
    private val smallMonthPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = col(Color.parseColor("#B6BCC8"), Color.parseColor("#6B7383"))
        textSize = sp(7f)
        textAlign = Paint.Align.CENTER
    }
    private val todayBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4F5BE8")
    }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()

        val today = Calendar.getInstance()
        // A null weekMonday means the current week.
        val monday = weekMonday ?: mondayOf(today)
        val monthNum = monday.get(Calendar.MONTH)

        // 月份列
        val monthLabel = run {
            // Calendar.MONTH is zero-based, hence the +1 below; a week from Jan 29 to Feb 4 gives
            // "1/2月".
            val m1 = monday.get(Calendar.MONTH)
            val sunday = (monday.clone() as Calendar).apply { add(Calendar.DATE, 6) }
            val m2 = sunday.get(Calendar.MONTH)
            if (m2 != m1) "${m1 + 1}/${m2 + 1}月" else "${m1 + 1}月"
        }
        val cy = h / 2f
        // Ascent is negative, so subtracting (descent + ascent) / 2 puts the text's vertical
        // middle on cy.
        canvas.drawText(monthLabel, timeW / 2f, cy - (monthPaint.descent() + monthPaint.ascent()) / 2f, monthPaint)

        // 7 天列
        for (i in 0 until 7) {
            val d = (monday.clone() as Calendar).apply { add(Calendar.DATE, i) }
            // Column center: with timeW 100 px and dayW 40 px, day index 2 centers at 100 + 80 +
            // 20 = 200.
            val cx = timeW + dayW * i + dayW / 2f
            // Comparing YEAR and DAY_OF_YEAR ignores the time of day, which mondayOf sets to
            // midnight but Calendar.getInstance does not.
            val isToday = d.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && d.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
            val isWeekend = i >= 5

            // The paints are shared across all seven columns, so their color is reassigned on
            // every pass.
            weekdayPaint.color = when {
                isToday -> Color.parseColor("#4F5BE8")
                isWeekend -> col(Color.parseColor("#B6BCC8"), Color.parseColor("#6B7383"))
                else -> col(Color.parseColor("#9AA1AD"), Color.parseColor("#8A90A0"))
            }
            canvas.drawText(weekChars[i], cx, dp(16f), weekdayPaint)

            val dateStr = d.get(Calendar.DAY_OF_MONTH).toString()
            if (isToday) {
                // A 23dp box with corner radius half its side draws a circle whose top sits at
                // 21dp.
                val r = dp(23f); val rr = r / 2f; val cyDate = dp(21f)
                val rect = RectF(cx - rr, cyDate, cx + rr, cyDate + r)
                canvas.drawRoundRect(rect, rr, rr, todayBgPaint)
                canvas.drawText(dateStr, cx, rect.centerY() - (todayTextPaint.descent() + todayTextPaint.ascent()) / 2f + dp(0.5f), todayTextPaint)
            } else {
                datePaint.color = if (isWeekend) col(Color.parseColor("#B6BCC8"), Color.parseColor("#6B7383"))
                else col(Color.parseColor("#4A5060"), Color.parseColor("#D6DAE6"))
                canvas.drawText(dateStr, cx, dp(37.5f), datePaint)
            }

            // 跨月小标注
            if (d.get(Calendar.MONTH) != monthNum) {
                canvas.drawText("${d.get(Calendar.MONTH) + 1}月", cx, dp(51f), smallMonthPaint)
            }
        }
    }

    /**
     * Zero while the view is no wider than the time column, so columns never get a negative width.
     */
    val dayW: Float get() = if (width > timeW) (width - timeW) / 7f else 0f

    companion object {
        /**
         * Works on a clone set to midnight, so the caller's Calendar is left unchanged.
         */
        fun mondayOf(c: Calendar): Calendar {
            val d = c.clone() as Calendar
            d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0)
            d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0)
            val dow = d.get(Calendar.DAY_OF_WEEK)
            // 周一为一周之始，周日回退 6 天
            val off = if (dow == Calendar.SUNDAY) -6 else 2 - dow
            d.add(Calendar.DATE, off)
            return d
        }
    }
}
