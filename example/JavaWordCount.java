/*
 * Stand-in for Spark's JavaWordCount example, the job that DataprocDemo submits: a plain main without
 * Spark that prints each word of its arguments with its count. The README builds it into the jar that
 * the demo names.
 */
package org.apache.spark.examples;

import java.util.Map;
import java.util.TreeMap;

public class JavaWordCount {

    public static void main(String[] args) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (String arg : args) {
            for (String word : arg.split("\\W+")) {
                if (!word.isEmpty()) {
                    counts.merge(word, 1, Integer::sum);
                }
            }
        }
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            System.out.println(count.getKey() + ": " + count.getValue());
        }
    }
}
