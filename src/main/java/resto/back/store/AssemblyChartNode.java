/*
 * Holds one assembly chart and its child nodes, forming a tree of charts that callers build by
 * adding to the list returned from getNodes. getChartsRecursive walks the tree breadth-first from
 * this node and returns each chart once, keyed by chart id.
 */
package resto.back.store;

import com.google.common.base.MoreObjects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * Узел дерева технологических карт.
 */
@DataClass
public class AssemblyChartNode {
    @NotNull
    private final AssemblyChart chart;
    @NotNull
    @org.hibernate.validator.NotNull
    private final List<AssemblyChartNode> nodes;

    @ConstructorWithoutArgs
    protected AssemblyChartNode() {
        nodes = new ArrayList<>();
        chart = null;
    }

    public AssemblyChartNode(@NotNull AssemblyChart chart) {
        nodes = new ArrayList<>();
        this.chart = chart;
    }

    @NotNull
    public AssemblyChart getChart() {
        return chart;
    }

    @NotNull
    public List<AssemblyChartNode> getNodes() {
        return nodes;
    }

    // обход в ширину, каждая карта попадает в результат один раз
    @NotNull
    public List<AssemblyChart> getChartsRecursive() {
        List<AssemblyChart> result = new ArrayList<>();
        Set<Guid> visitedChartIds = new HashSet<>();
        Queue<AssemblyChartNode> queue = new ArrayDeque<>();
        queue.add(this);
        while(!queue.isEmpty()){
            AssemblyChartNode current = queue.poll();
            // Set.add returns false for an id already seen, so a repeated chart is neither added
            // nor expanded again; e.g. A with children B and C that both hold D yields A, B, C, D.
            // This also stops the loop if nodes refer back to an earlier chart.
            if (visitedChartIds.add(current.getChart().getId())) {
                result.add(current.getChart());
                queue.addAll(current.getNodes());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Prints the child count rather than the children, keeping output short for deep trees.
        return MoreObjects.toStringHelper(this)
                .add("chart", chart)
                .add("nodes", nodes.size())
                .toString();
    }

}
