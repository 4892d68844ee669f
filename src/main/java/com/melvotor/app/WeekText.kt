/*
 * Parses free-form week text into sorted, distinct weeks 1..40: each separator-split token adds
 * its first range or else its standalone numbers, then a 单/双 marker anywhere in the text filters
 * by parity.
 */
package com.melvotor.app

import kotlin.math.max
import kotlin.math.min

/**
 * 周次文本解析。
 *
 * 容忍各种写法：
 *  - "1-8"、"1~8"、"1～8"、"1到8"、"1至8" (无论哪种横杠 / 波浪号都当成区间)
 *  - "1,2,3"、"1、2、3"、"1；2；3"、"1/2/3"、"1 2 3"
 *  - "1-8 单" / "单周"
 *  - "1-8 双" / "双周"
 *  - "1-5，7-9"、"1-8 单周" 等混合写法
 * 越界 (超出 1..40) 的周会被丢弃。空输入返回全部周次。
 */
object WeekText {

    private val rangeRe = Regex("(\\d{1,2})\\s*[-－–—~～至到]\\s*(\\d{1,2})")
    /**
     * Lookarounds reject digits inside longer numbers, so "123" yields nothing.
     */
    private val numRe   = Regex("(?<![0-9])([0-9]{1,2})(?![0-9])")

    /**
     * @param input      原始文本
     * @param totalWeeks 该课表的总周数（用于空输入时默认全选）
     * @return 解析出的周次列表（升序、去重），或 null 表示格式无法识别（用户可能写错）或单双周过滤后为空
     */
    fun parse(input: String, totalWeeks: Int): List<Int>? {
        val s = input.trim()
        if (s.isEmpty()) return (1..totalWeeks).toList()
        val out = sortedSetOf<Int>()
        // 按常见分隔符先切一下，方便处理混合写法
        val tokens = s.split(Regex("[,，、;；/]"))
        for (tok in tokens) {
            // 区间
            val mr = rangeRe.find(tok)
            if (mr != null) {
                val a = mr.groupValues[1].toIntOrNull() ?: continue
                val b = mr.groupValues[2].toIntOrNull() ?: continue
                val lo = min(a, b)
                // Reversed bounds are swapped and the top clamped: "50-38" gives 38..40.
                val hi = max(a, b).coerceAtMost(40)
                if (lo in 1..40 && lo <= hi) for (w in lo..hi) out.add(w)
                // A token with a range skips the number scan, so other numbers in it are dropped.
                continue
            }
            // 单独数字
            for (m in numRe.findAll(tok)) {
                val n = m.value.toIntOrNull() ?: continue
                if (n in 1..40) out.add(n)
            }
        }
        if (out.isEmpty()) return null
        var list = out.toList()
        // "单 / 双" 过滤
        when {
            "双" in s -> list = list.filter { it % 2 == 0 }
            "单" in s -> list = list.filter { it % 2 == 1 }
        }
        // Also null when parity empties the list, e.g. "3 双".
        return list.takeIf { it.isNotEmpty() }
    }
}
