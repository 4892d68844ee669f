/*
 * Draws a weekly timetable grid with a time column on the left and seven day columns, and places
 * one child view per course or per merged group of overlapping courses. setData stores the courses
 * and the week, then calls rebuild. rebuild clears the children, groups each day's courses into
 * chains of overlapping section ranges, and records a target Rect for every card and badge in
 * rects. onMeasure and onLayout size and place the children exactly at those rects, while
 * dispatchDraw paints the grid and section labels beneath them. Touch-down coordinates are saved
 * so the long-click listener can resolve an empty cell.
 */
package com.melvotor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * 绘制式课表网格：左列时间，7 天 × N 节。
 * 课程以卡片视图摆放：位置由 day × 节次决定，长条块在其时间跨度内画出。
 * 处理跨节重叠：同一时段多门课按列等分布局；超过 3 门课程重叠时合并为一张汇总块。
 * 配色 + 节次时间副行 + 非本周虚线 + 备忘标记。
 */
class TimetableView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    var onCourseClick: ((Course) -> Unit)? = null
    var onCourseLongClick: ((Course) -> Unit)? = null
    /**
     * Receives the merged courses already sorted by start section, then name; only summary blocks
     * built for more than 3 overlapping courses call it.
     */
    var onConflictClick: ((List<Course>) -> Unit)? = null
    /**
     * Both arguments are 1-based: day in 1..7, section in 1..sectionCount.
     */
    var onEmptyCellLongPress: ((day: Int, section: Int) -> Unit)? = null

    /**
     * Position of the last ACTION_DOWN in view coordinates; the long-click listener reads it
     * because long-click callbacks carry no position.
     */
    private var downX = 0f; private var downY = 0f

    init {
        setClipChildren(false); setClipToPadding(false)
        // Maps the saved down point to a cell. With density 1, timeW is 42, so a width of 364
        // gives dayWidth 46; downX 100 gives (58/46)+1 = day 2, and downY 120 gives (120/52)+1 =
        // section 3. The downX >= timeW test is needed because toInt truncates toward zero, so
        // points just inside the time column would otherwise map to day 1. Returning false leaves
        // the long press unhandled.
        setOnLongClickListener { val d = ((downX - timeW) / dayWidth).toInt() + 1; val s = (downY / rowH).toInt() + 1; if (downX >= timeW && d in 1..7 && s in 1..sectionCount) { onEmptyCellLongPress?.invoke(d, s); true } else false }
    }

    /**
     * Saves the down point before View's own handling, which is what later fires the long-click
     * listener.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean { if (event.actionMasked == MotionEvent.ACTION_DOWN) { downX = event.x; downY = event.y }; return super.onTouchEvent(event) }

    private val density = resources.displayMetrics.density
    /**
     * dp rounds to the nearest whole pixel by adding .5 before truncating; dpf keeps the fraction
     * for radii, dash lengths and text offsets.
     */
    private fun dp(v: Float) = (v * density + .5f).toInt(); private fun dpf(v: Float) = v * density

    /** 每节的起止时刻。 */
    private val sectionTimes = SECTION_TIMES

    /**
     * Read once at construction, so the light or dark choice made by col stays fixed for this
     * instance.
     */
    private val dark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
    private fun col(light: Int, darkC: Int) = if (dark) darkC else light

    /**
     * With density 2, gap is 2.5*2+.5 = 5.5, truncated to 5 pixels.
     */
    val timeW = dp(42f); private val rowH = dp(52f); private val gap = dp(2.5f)
    /**
     * sectionCount is recomputed in rebuild and also sets the measured height and the number of
     * grid rows.
     */
    private var sectionCount = 10; private var courses: List<Course> = emptyList(); private var week = 1

    /**
     * Target bounds per child view; measure and layout skip any child without an entry. Cleared
     * together with the children in rebuild.
     */
    private val rects = HashMap<View, Rect>()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(Color.parseColor("#EFF1F4"), Color.parseColor("#262B36")); strokeWidth = dp(0.7f).toFloat() }
    /**
     * Sizes use SP, so the labels follow the user's font scale.
     */
    private val timeNumPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(Color.parseColor("#3A3F4A"), Color.parseColor("#D6DAE6")); textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.5f, resources.displayMetrics); textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val timeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(Color.parseColor("#A4ABB8"), Color.parseColor("#6E7686")); textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7f, resources.displayMetrics); textAlign = Paint.Align.CENTER }

    /** 本周课程配色（10色）。 */
    private val palette = COURSE_COLORS.map { Scheme(it, Color.WHITE, it) }

    /** 非本周课程：灰色。 */
    private val grayScheme = Scheme(col(-328708, -14933977), col(-6774610, -7696224), col(-2959651, -12959408))
    private val brandColor = -11576344
    private val inactiveText = col(-7629917, -7696224)
    private val inactiveDash = col(-2827806, -12696236)
    private val inactiveBg = col(-328708, -14933977)

    /**
     * Integer division leaves up to 6 spare pixels at the right edge. Before the first layout the
     * width is 0, so the 46dp fallback is used; that is why a width change triggers another
     * rebuild.
     */
    private val dayWidth get() = if (width > timeW) (width - timeW) / 7 else dp(46f)

    /**
     * Replaces all cards at once; there is no incremental update.
     */
    fun setData(courses: List<Course>, week: Int) { this.courses = courses; this.week = week; rebuild() }

    /** Card rects follow the width: one set before the first layout is built again once it is known. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { if (w != oldw) post { rebuild() } }

    private fun rebuild() {
        // Dropping every child and rect first keeps rects free of views that are no longer
        // attached.
        removeAllViews(); rects.clear()
        // The grid never shows fewer than 10 rows; a course ending at section 12 makes it 12, and
        // an empty list gives 10.
        sectionCount = (courses.maxOfOrNull { it.endSection } ?: 10).coerceAtLeast(10)
        val days = Array(7) { ArrayList<Course>() }
        // Courses whose day is outside 1..7 are left out without any notice.
        for (c in courses) if (c.day in 1..7) days[c.day - 1].add(c)
        for (d in 0 until 7) for (comp in connectedComponents(days[d])) layoutComponent(d + 1, comp)
        // requestLayout is needed because the measured height depends on sectionCount.
        requestLayout(); invalidate()
    }

    /** 两门课程的节次区间是否重叠（同一天） */
    private fun intersects(a: Course, b: Course) = a.day == b.day && a.startSection <= b.endSection && b.startSection <= a.endSection

    /** 按跨节重叠关系求连通分量：传递合并（如 1-4 / 3-6 / 5-8 → 同组 1-8）。 */
    private fun connectedComponents(list: List<Course>): List<List<Course>> {
        // visited is a HashSet, so courses that compare equal count as one and only the first of
        // them is placed.
        val visited = HashSet<Course>(); val out = ArrayList<List<Course>>()
        for (seed in list) {
            if (seed in visited) continue
            val stack = ArrayDeque<Course>(); val comp = ArrayList<Course>()
            stack.addLast(seed); visited.add(seed)
            while (stack.isNotEmpty()) {
                val cur = stack.removeLast(); comp.add(cur)
                // Each course popped from the stack is compared with every course in the list, so
                // overlaps chain transitively. For example, 1-4, 3-6 and 5-8 form one group even
                // though 1-4 and 5-8 do not touch.
                for (other in list) if (other !in visited && intersects(cur, other)) { visited.add(other); stack.addLast(other) }
            }
            // A course that overlaps nothing becomes a component of size one.
            out.add(comp)
        }
        return out
    }

    /** 同一连通分量在某一天的布局决策：合并汇总块 / 列等分并排。 */
    private fun layoutComponent(day: Int, comp: List<Course>) {
        val n = comp.size
        // Left pixel edge of this day's column; day is 1-based.
        val dayLeft = timeW + (day - 1) * dayWidth
        if (n > 3) {
            // 超过 3 门课程重叠：合并为一张汇总块
            val startS = comp.minOf { it.startSection }
            val endS = comp.maxOf { it.endSection }
            val card = buildConflictCard(comp); addView(card)
            // The block covers the whole component. For startS 2, endS 5, rowH 52 and gap 2, top
            // is 52+2 = 54 and bottom is 54+4*52-4 = 258; horizontally it fills the day minus one
            // gap on each side.
            rects[card] = Rect(dayLeft + gap, (startS - 1) * rowH + gap, dayLeft + gap + dayWidth - gap * 2,
                (startS - 1) * rowH + gap + (endS - startS + 1) * rowH - gap * 2)
        } else {
            // 列等分布局：同起始节的同时段课程左右等宽并排，各按自身节次跨度竖直延展。
            val distinctStarts = comp.map { it.startSection }.distinct().sorted()
            // Gives each distinct start section a column index in ascending order, e.g. starts 1
            // and 3 map to {1:0, 3:1}.
            val starts = distinctStarts.withIndex().associate { (i, s) -> s to i }
            // The coercion keeps the following division from dividing by zero.
            val columns = distinctStarts.size.coerceAtLeast(1)
            val colWidth = (dayWidth - gap * 2) / columns
            for (course in comp) {
                // Courses that share a start section split their column between them.
                val group = comp.filter { it.startSection == course.startSection }
                // indexOf relies on equality, so equal courses get the same position.
                val position = group.indexOf(course)
                val total = group.size
                val columnIndex = starts[course.startSection] ?: 0
                // For colWidth 40, gap 2 and total 2, each card is (40-2)/2 = 19 wide, and
                // positions 0 and 1 start 0 and 21 pixels into the column.
                val width = (colWidth - gap * (total - 1)) / total
                val left = dayLeft + gap + columnIndex * colWidth + position * (width + gap)
                val top = (course.startSection - 1) * rowH + gap
                // Height follows the course's own span, so cards in different columns can end at
                // different rows.
                val height = (course.endSection - course.startSection + 1) * rowH - gap * 2
                val card = buildCard(course); addView(card); rects[card] = Rect(left, top, left + width, top + height)
                // Every card in an overlapping component gets a badge showing the component size
                // n, not the size of its own group.
                if (n > 1) { // 叠课数量标记，画在卡片右上角
                    val badge = buildBadge(n); addView(badge)
                    // The badge is centred on the card's right edge and raised 7dp above its top.
                    // It is clamped to gap/2 so that cards in the first row keep their badge
                    // inside the view. It is added after its card, so it draws on top.
                    val bs = dp(17f); val bx = left + width - bs / 2; val by = (top - dp(7f)).coerceAtLeast(gap / 2)
                    rects[badge] = Rect(bx, by, bx + bs, by + bs)
                }
            }
        }
    }

    private fun buildCard(c: Course): View {
        // The course counts as active only if the current week is in its weeks collection.
        val inWeek = week in c.weeks
        // 非本周课程使用灰色配色
        val s = if (inWeek) palette[Math.abs(c.name.hashCode()) % palette.size] else grayScheme
        val container = FrameLayout(context)
        // 圆角卡片底；非本周为淡色 + 灰虚线
        val bg = GradientDrawable().apply { cornerRadius = dpf(12f)
            if (inWeek) { setColor(s.bg) }
            else { setColor(inactiveBg); setStroke(dp(1f), inactiveDash, dpf(5f), dpf(4f)) } }
        container.background = bg

        // 用 SpannableStringBuilder 创建丰富文本
        val title = TextView(context)
        val span = c.endSection - c.startSection + 1
        val sb = android.text.SpannableStringBuilder()
        // AbsoluteSizeSpan is given whole dips, so 10.5 becomes 10 and 8.5 becomes 8.
        fun append(t: String, size: Float, bold: Boolean, color: Int) {
            val start = sb.length; sb.append(t)
            sb.setSpan(android.text.style.AbsoluteSizeSpan(size.toInt(), true), start, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (bold) sb.setSpan(android.text.style.StyleSpan(Typeface.BOLD), start, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(android.text.style.ForegroundColorSpan(color), start, sb.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val tc = if (inWeek) s.text else inactiveText
        append(c.name, 10.5f, true, tc)
        if (c.location.isNotBlank()) append("\n@${c.location.trim()}", 8.5f, false, tc)
        // The teacher line uses the text colour at 82% alpha; the alpha is changed through blend.
        if (c.teacher.isNotBlank()) append("\n${c.teacher.trim()}", 8f, false, if (inWeek) blend(s.text, .82f) else inactiveText)
        title.text = sb; title.textSize = 10.5f
        title.setPadding(dp(6f), dp(7f), dp(5f), dp(3f))
        title.ellipsize = TextUtils.TruncateAt.END
        // Allows three lines per section, so a two-section course can show 6 lines before the
        // ending ellipsis.
        title.maxLines = (span * 3).coerceAtLeast(2)
        title.setLineSpacing(dpf(.5f), 1f)
        // The title fills the container and takes touches once it has listeners, so the title and
        // the container carry the same handlers.
        title.setOnClickListener { onCourseClick?.invoke(c) }   // 点文字区也要能开详情
        title.setOnLongClickListener { onCourseLongClick?.invoke(c); true }
        container.setOnClickListener { onCourseClick?.invoke(c) }
        container.setOnLongClickListener { onCourseLongClick?.invoke(c); true }
        container.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 有备忘：右上角小菱形标记
        if (c.memoText.isNotBlank()) {
            // On active cards the marker is white over the course colour; on inactive cards it
            // uses brandColor.
            val memoDot = TextView(context).apply { text = "◆"; setTextColor(if (inWeek) Color.WHITE else brandColor); textSize = 8f; setPadding(dp(2f), dp(2f), dp(2f), 0) }
            container.addView(memoDot, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
        }

        if (!inWeek) {
            val tag = TextView(context).apply {
                text = "非本周"; setTextColor(col(Color.parseColor("#7A8396"), Color.parseColor("#98A0B3"))); textSize = 7f
                setPadding(dp(5f), dp(1f), dp(5f), dp(1.5f))
                background = GradientDrawable().apply { cornerRadii = floatArrayOf(dpf(11f),dpf(11f),0f,0f,0f,0f,dpf(8f),dpf(8f)); setColor(col(Color.parseColor("#E6E9EF"), Color.parseColor("#2A303C"))) }
            }
            container.addView(tag, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP))
            // Raising the top padding from 7dp to 17dp moves the text below the corner tag.
            title.setPadding(dp(6f), dp(17f), dp(5f), dp(3f))
        }
        return container
    }

    /**
     * Only alpha is scaled: alpha 255 with f .82 becomes 209, while RGB stays the same.
     */
    private fun blend(c: Int, f: Float) = Color.argb((Color.alpha(c) * f).toInt().coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))

    private fun buildBadge(n: Int): View = TextView(context).apply {
        text = n.toString(); setTextColor(Color.WHITE); textSize = 9.5f; gravity = Gravity.CENTER
        typeface = Typeface.DEFAULT_BOLD
        background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = dpf(5f); setColor(brandColor); setStroke(dp(1.5f), Color.WHITE) }
    }

    /** 多门重叠课程的汇总块。 */
    private fun buildConflictCard(raw: List<Course>): View {
        // 先按节次、再按课程名排序
        val list = raw.sortedWith(compareBy<Course>({ it.startSection }, { it.name }))
        // The block looks active if at least one merged course runs in the current week.
        val inWeek = list.any { week in it.weeks }
        val container = FrameLayout(context)
        val bg = GradientDrawable().apply { cornerRadius = dpf(12f)
            // The stroke colour has alpha 0x55, so the outline is partly transparent.
            if (inWeek) { setColor(col(-1052162, -14406834)); setStroke(dp(1f), 0x554F5BE8) }
            else { setColor(inactiveBg); setStroke(dp(1f), inactiveDash, dpf(5f), dpf(4f)) } }
        container.background = bg

        val labelColor = if (inWeek) brandColor else inactiveText
        val titleColor = if (inWeek) col(-11906712, -3879970) else inactiveText
        val title = TextView(context)
        val span = android.text.SpannableStringBuilder()
        fun app(t: String, size: Float, bold: Boolean, color: Int) {
            val start = span.length; span.append(t)
            span.setSpan(android.text.style.AbsoluteSizeSpan(size.toInt(), true), start, span.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (bold) span.setSpan(android.text.style.StyleSpan(Typeface.BOLD), start, span.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(android.text.style.ForegroundColorSpan(color), start, span.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        app("共 ${list.size} 门课程", 10.5f, true, labelColor)
        // Allows two name lines per section covered, e.g. sections 2 to 5 give 8 lines, with a
        // minimum of 2.
        val maxRows = (list.maxOf { it.endSection } - list.minOf { it.startSection } + 1).let { (it * 2).coerceAtLeast(2) }
        val show = list.take(maxRows)
        for (c in show) app("\n${c.name}${if (c.weekText.isNotBlank()) " · ${c.weekText}" else ""}", 8.0f, false, blend(titleColor, .85f))
        // A trailing ellipsis line appears only when some course names were cut off by take.
        if (show.size < list.size) app("\n…", 8.0f, false, titleColor)
        title.text = span; title.setPadding(dp(7f), dp(8f), dp(6f), dp(4f))
        title.ellipsize = TextUtils.TruncateAt.END
        // The extra 2 lines leave room for the count heading and the ellipsis line.
        title.maxLines = maxRows + 2
        title.setLineSpacing(dpf(1.5f), 1f)
        // The summary block has no long-click handler; a tap passes the whole sorted list.
        container.setOnClickListener { onConflictClick?.invoke(list) }
        container.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        if (!inWeek) {
            container.addView(TextView(context).apply {
                text = "非本周"; setTextColor(col(Color.parseColor("#7A8396"), Color.parseColor("#98A0B3"))); textSize = 7f
                setPadding(dp(5f), dp(1f), dp(5f), dp(1.5f))
                background = GradientDrawable().apply { cornerRadii = floatArrayOf(dpf(11f),dpf(11f),0f,0f,0f,0f,dpf(8f),dpf(8f)); setColor(col(Color.parseColor("#E6E9EF"), Color.parseColor("#2A303C"))) }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.TOP))
            title.setPadding(dp(7f), dp(18f), dp(6f), dp(4f))
        }
        return container
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always sectionCount*rowH, whatever the height spec says; the width is
        // taken from the spec as it is.
        val w = MeasureSpec.getSize(widthMeasureSpec); val h = sectionCount * rowH
        // Each child is forced to exactly its rect size, so its own size requests are ignored.
        for (i in 0 until childCount) { val v = getChildAt(i); val r = rects[v] ?: continue; v.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY)) }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are placed at their stored rects; the changed flag is not used because rects
        // already reflect the current width.
        for (i in 0 until childCount) { val v = getChildAt(i); val rec = rects[v] ?: continue; v.layout(rec.left, rec.top, rec.right, rec.bottom) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Eight vertical lines border the seven day columns, the first one at timeW.
        for (i in 0..7) canvas.drawLine(timeW + dayWidth * i.toFloat(), 0f, timeW + dayWidth * i.toFloat(), h, linePaint)
        // sectionCount+1 horizontal lines run from the time column to the right edge.
        for (i in 0..sectionCount) canvas.drawLine(timeW.toFloat(), rowH * i.toFloat(), w, rowH * i.toFloat(), linePaint)

        val cx = timeW / 2f
        for (i in 1..sectionCount) {
            // Vertical centre of row i; the section number is drawn above it and the start and end
            // times below it.
            val sy = (i - 1) * rowH + rowH / 2f
            canvas.drawText(i.toString(), cx, sy - dpf(11f), timeNumPaint)
            // Sections beyond the 10 entries in SECTION_TIMES show only their number.
            if (i - 1 < sectionTimes.size) { val (s, e) = sectionTimes[i - 1]; canvas.drawText(s, cx, sy + dpf(4f), timeTextPaint); canvas.drawText(e, cx, sy + dpf(14f), timeTextPaint) }
        }
        // The grid is drawn before the children, so the cards paint over the lines.
        super.dispatchDraw(canvas)
    }

    /**
     * bg fills active cards and text colours their text; the palette sets text to white for every
     * course colour.
     */
    private class Scheme(val bg: Int, val text: Int, val bar: Int)

    companion object {
        /** 课程配色板（10 色） */
        val COURSE_COLORS = intArrayOf(-10786076, -12806184, -13653861, -11227562, -1269714, -1081282,
            -1547686, -2534257, -7317300, -12603702)

        /** 节次起止时刻（10 节） */
        val SECTION_TIMES = arrayOf("08:00" to "08:45", "08:55" to "09:40", "10:00" to "10:45",
            "10:55" to "11:40", "14:30" to "15:15", "15:25" to "16:10", "16:30" to "17:15",
            "17:25" to "18:10", "19:30" to "20:15", "20:25" to "21:10")

        /** 课程名 → 配色（同名同色） */
        fun courseColor(name: String): Int = COURSE_COLORS[Math.abs(name.hashCode()) % COURSE_COLORS.size]

        /** 节次范围 → "08:00-11:40"；越界返回空串 */
        fun sectionRangeText(startSection: Int, endSection: Int): String {
            // Converts the 1-based sections to indexes into SECTION_TIMES.
            val s = startSection - 1; val e = endSection - 1
            // For example, (9, 11) gives e = 10, which is past the end, so the result is an empty
            // string; (1, 4) gives "08:00-11:40".
            if (s < 0 || e >= SECTION_TIMES.size) return ""
            return "${SECTION_TIMES[s].first}-${SECTION_TIMES[e].second}"
        }
    }
}
