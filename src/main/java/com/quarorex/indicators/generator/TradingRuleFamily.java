/*
 * Turns each rule string into the list of operands it stands for. A recursive-descent Parser reads
 * one rule left to right, keeping its place in position, and builds Terms bottom-up, each pairing
 * an expression text with its operand. Column calls resolve source to a chart of the base group,
 * while sma calls wrap their input in SMA operands, one per combination of parameter values. All
 * rules are parsed in the constructor, so a bad rule fails construction with an
 * IllegalArgumentException; afterwards the family only reports counts and the parsed operand
 * lists.
 */
package com.quarorex.indicators.generator;

import com.quarorex.indicators.generator.data.AbstractChartDto;
import com.quarorex.indicators.generator.data.CalendarChart;
import com.quarorex.indicators.generator.indicators.SMA;
import com.quarorex.indicators.generator.indicators.common.CalendarChartGroup;
import com.quarorex.indicators.generator.indicators.common.OperandInterface;
import com.quarorex.indicators.generator.indicators.common.RuleTokenInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Parses rules in the backend syntax, e.g. sma(close(source))[10:1] or
 * sma(close(sma(close(source))[5]))[10], against a base chart group. "source" is the base group,
 * open/high/low/close(x) take that column of it (or x itself when x is an indicator), and
 * name(x)[..][..] applies an indicator with its parameter groups. A group holds one whole number
 * or a range a:b; every combination of the groups' values is one operand, named by its expression.
 */
public class TradingRuleFamily {

    /**
     * Names that select a chart column rather than an indicator; chart() upper-cases each into a
     * ChartDtoType, and valueOf throws for a name with no such constant.
     */
    private static final Set<String> COLUMNS = Set.of("open", "high", "low", "close");

    private final CalendarChartGroup base;

    /**
     * One list per rule in the order of the rules array, each holding that rule's operands, one
     * per parameter combination.
     */
    private final List<List<? extends RuleTokenInterface>> tokens = new ArrayList<>();

    public TradingRuleFamily(String[] rules, CalendarChartGroup base) {
        this.base = base;
        // Parsing stops at the first bad rule with its exception, so no family is built from
        // partly valid rules.
        for (String rule : rules) {
            tokens.add(new Parser(rule).parseRule());
        }
    }

    /**
     * Sums the operands over all rules: rules giving 10 and 3 operands make 13.
     */
    public int getNumberOfCombinations() {
        return tokens.stream().mapToInt(List::size).sum();
    }

    /**
     * The data length of the first chart of the base group; an empty group makes get(0) throw.
     */
    public int determineMaximumOperandSize() {
        return base.getCharts().get(0).getData().length;
    }

    /**
     * For each rule, its outermost operand once a combination of its parameter values.
     */
    public List<List<? extends RuleTokenInterface>> getTokens() {
        // The wrapper blocks changes to the outer list only; the per-rule lists are returned as
        // parseRule built them.
        return Collections.unmodifiableList(tokens);
    }

    /**
     * An expression with single parameter values and the operand it stands for; the operand is
     * null for the source itself.
     */
    private static final class Term {

        private final String expression;
        private final OperandInterface operand;

        private Term(String expression, OperandInterface operand) {
            this.expression = expression;
            this.operand = operand;
        }
    }

    /**
     * Non-static so chart() can read the family's base group; each rule gets a fresh Parser, so
     * position starts at 0 for every rule.
     */
    private final class Parser {

        private final String rule;
        /**
         * Index of the next unread character, shared by all parsing methods; each advances it past
         * what it consumed, so their call order follows the text.
         */
        private int position;

        private Parser(String rule) {
            this.rule = rule;
        }

        private List<OperandInterface> parseRule() {
            List<Term> terms = expression();
            // Trailing text is malformed: in sma(close(source))[5]x the groups stop at x and
            // position falls short of the end.
            if (position != rule.length()) {
                throw malformed();
            }
            List<OperandInterface> operands = new ArrayList<>();
            for (Term term : terms) {
                // Only the bare rule source leaves a Term without operand, since column and
                // indicator calls always give one.
                if (term.operand == null) {
                    throw new IllegalArgumentException("The rule " + rule + " applies nothing to source");
                }
                operands.add(term.operand);
            }
            return operands;
        }

        /**
         * Parses the inner expression before the outer name is applied, so inner operands exist
         * before the outer call wraps them. No method skips whitespace, so a space anywhere is
         * malformed.
         */
        private List<Term> expression() {
            String name = identifier();
            if (name.equals("source")) {
                return List.of(new Term(name, null));
            }
            expect('(');
            List<Term> inputs = expression();
            expect(')');
            // Groups are read only after an indicator: close(source)[5] leaves the bracket unread
            // and fails as malformed, at the top level in parseRule or nested at the next expect.
            // Names are case-sensitive, so Close(source) goes to indicator and fails as unknown.
            return COLUMNS.contains(name) ? column(name, inputs) : indicator(name, inputs, groups());
        }

        private List<Term> column(String name, List<Term> inputs) {
            List<Term> terms = new ArrayList<>();
            for (Term input : inputs) {
                // A column over source takes that chart from the base group; over any operand it
                // passes that operand through and only renames the term. So
                // close(sma(close(source))[5]) is the sma itself, which keeps its own name, and
                // close(open(source)) yields the open chart.
                OperandInterface operand = input.operand != null ? input.operand : chart(name);
                terms.add(new Term(name + "(" + input.expression + ")", operand));
            }
            return terms;
        }

        private CalendarChart chart(String name) {
            // close becomes CLOSE; the first chart of that type in the group wins, and a group
            // without one fails with a message naming the column.
            AbstractChartDto.ChartDtoType type = AbstractChartDto.ChartDtoType.valueOf(name.toUpperCase());
            return base.getCharts().stream().filter(chart -> chart.getType() == type).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("The base chart has no column " + name));
        }

        /**
         * Builds one SMA for each input operand times each parameter combination; the first value
         * of a combination is the period, and a second one only appears in the name.
         */
        private List<Term> indicator(String name, List<Term> inputs, List<List<Integer>> groups) {
            if (!name.equals("sma")) {
                throw new IllegalArgumentException("Unknown indicator: " + name);
            }
            // One or two groups are allowed; sma(close(source)) with none has no period to read.
            if (groups.isEmpty() || groups.size() > 2) {
                throw new IllegalArgumentException("sma takes the parameter n and the dummy m, not " + groups.size() + " parameters");
            }
            List<Term> terms = new ArrayList<>();
            for (Term input : inputs) {
                // Reached when the input is source itself, as in sma(source).
                if (input.operand == null) {
                    throw new IllegalArgumentException("sma needs a column of source, such as close(source)");
                }
                for (List<Integer> values : combinations(groups)) {
                    int periods = values.get(0);
                    // Only 0 can fail here, since number reads digits only and yields no negative
                    // value; a range [0:3] fails at its first combination.
                    if (periods < 1) {
                        throw new IllegalArgumentException("sma needs a period n of at least 1, not " + periods);
                    }
                    // Each chosen value gets its own brackets: [10:1] gives ten names from
                    // sma(close(source))[10] down to [1], and [10][1:2] gives [10][1] and [10][2],
                    // both with period 10.
                    StringBuilder expression = new StringBuilder(name + "(" + input.expression + ")");
                    values.forEach(value -> expression.append('[').append(value).append(']'));
                    // Every SMA built from one input shares that same input operand object.
                    terms.add(new Term(expression.toString(), new SMA(expression.toString(), input.operand, periods)));
                }
            }
            return terms;
        }

        /**
         * Cartesian product of the groups in order, starting from one empty combination: groups
         * [10,11] and [1,2] give [10,1], [10,2], [11,1], [11,2].
         */
        private List<List<Integer>> combinations(List<List<Integer>> groups) {
            List<List<Integer>> combinations = List.of(List.of());
            for (List<Integer> group : groups) {
                List<List<Integer>> extended = new ArrayList<>();
                for (List<Integer> combination : combinations) {
                    for (Integer value : group) {
                        List<Integer> next = new ArrayList<>(combination);
                        next.add(value);
                        extended.add(next);
                    }
                }
                combinations = extended;
            }
            return combinations;
        }

        /**
         * Reads groups while the next character is an opening bracket; each holds a number or a
         * range a:b, both ends inclusive, counted up or down: [3:5] gives 3,4,5, [5:3] gives 5,4,3
         * and [7] gives 7.
         */
        private List<List<Integer>> groups() {
            List<List<Integer>> groups = new ArrayList<>();
            while (position < rule.length() && rule.charAt(position) == '[') {
                position++;
                int from = number();
                int to = from;
                if (position < rule.length() && rule.charAt(position) == ':') {
                    position++;
                    to = number();
                }
                expect(']');
                List<Integer> values = new ArrayList<>();
                int step = from <= to ? 1 : -1;
                // Stopping at to + step instead of a comparison makes one loop serve both
                // directions; from equal to to yields one value.
                for (int value = from; value != to + step; value += step) {
                    values.add(value);
                }
                groups.add(values);
            }
            return groups;
        }

        private int number() {
            // Digits beyond the int range make parseInt throw NumberFormatException, itself an
            // IllegalArgumentException, with no position in its message.
            return Integer.parseInt(token(Character::isDigit));
        }

        private String identifier() {
            // Letters and digits only, so an underscore or any other character ends the name.
            return token(Character::isLetterOrDigit);
        }

        /**
         * The longest non-empty run of characters from here that all pass the test.
         */
        private String token(IntPredicate test) {
            int start = position;
            while (position < rule.length() && test.test(rule.charAt(position))) {
                position++;
            }
            // Nothing matched, for example an empty rule or a bracket where a name should start;
            // the error then reports where parsing stopped.
            if (start == position) {
                throw malformed();
            }
            return rule.substring(start, position);
        }

        private void expect(char expected) {
            // End of text or any other character is malformed, reported at the current position.
            if (position >= rule.length() || rule.charAt(position) != expected) {
                throw malformed();
            }
            position++;
        }

        /**
         * Returned rather than thrown, so callers write throw malformed() and the compiler sees
         * the branch end.
         */
        private IllegalArgumentException malformed() {
            return new IllegalArgumentException("Malformed indicator string " + rule + " at position " + position);
        }
    }

}
