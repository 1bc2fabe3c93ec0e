/*
 * Stand-in for Lipstick, which no registry here serves; written from Hawk's callers.
 */
package com.netflix.lipstick;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pig.impl.logicalLayer.FrontendException;
import org.apache.pig.newplan.Operator;
import org.apache.pig.newplan.logical.relational.LogicalPlan;
import org.apache.pig.newplan.logical.relational.LogicalRelationalOperator;

/**
 * Converts a logical plan when it is constructed, because Pig later optimizes the same plan
 * object in place: each operator, by a number of its own, with its alias, its name and the
 * numbers of its successors.
 */
public class P2jPlanGenerator {

    private final Map<String, Map<String, Object>> p2jPlan = new LinkedHashMap<String, Map<String, Object>>();

    public P2jPlanGenerator(LogicalPlan plan) throws FrontendException {
        Map<Operator, String> ids = new IdentityHashMap<Operator, String>();
        List<Operator> operators = new ArrayList<Operator>();
        for (Iterator<Operator> it = plan.getOperators(); it.hasNext();) {
            Operator op = it.next();
            operators.add(op);
            ids.put(op, String.valueOf(operators.size()));
        }
        for (Operator op : operators) {
            List<String> successors = new ArrayList<String>();
            if (plan.getSuccessors(op) != null) {
                for (Operator successor : plan.getSuccessors(op)) {
                    successors.add(ids.get(successor));
                }
            }
            Map<String, Object> node = new LinkedHashMap<String, Object>();
            node.put("alias", op instanceof LogicalRelationalOperator ? ((LogicalRelationalOperator) op).getAlias() : null);
            node.put("operator", op.getName());
            node.put("successors", successors);
            p2jPlan.put(ids.get(op), node);
        }
    }

    public Map<String, Map<String, Object>> getP2jPlan() {
        return p2jPlan;
    }
}
