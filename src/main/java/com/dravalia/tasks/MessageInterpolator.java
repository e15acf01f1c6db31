/*
 * Fills placeholders such as :distance or :sponsor in sponsor messages with values from a run and
 * race. The constructor registers one evaluator per placeholder. fromString finds each :word token
 * and, when it has an evaluator, replaces that token everywhere; values are computed at each
 * replacement.
 */
package com.dravalia.tasks;

import android.content.Context;

import com.dravalia.R;
import com.dravalia.models.Distance;
import com.dravalia.models.Race;
import com.dravalia.models.Run;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageInterpolator {
    /**
     * A placeholder is a colon followed by word characters, so ":type." yields ":type", while
     * ":types" yields ":types", which has no evaluator and stays as written.
     */
    private static final Pattern messageVariable = Pattern.compile(":\\w+");
    private final Run run;
    private final Race race;
    private final Context context;
    interface VariableEvaluator {
        String evaluate();
    }
    /**
     * Keys include the leading colon, so they match the text that messageVariable finds.
     */
    private final HashMap<String, VariableEvaluator> evaluators = new HashMap<>();

    public MessageInterpolator(Context context, Run run, Race race) {
        this.run = run;
        this.race = race;
        this.context = context;

        evaluators.put(":distance", new VariableEvaluator() {
            @Override
            public String evaluate() {
                return String.format(getContext().getString(R.string.distance_km_format), Distance.toKM(getRun()));
            }
        });

        evaluators.put(":type", new VariableEvaluator() {
            @Override
            public String evaluate() {
                return getContext().getString(getRun().getRunType().getNameResId());
            }
        });

        evaluators.put(":sponsor", new VariableEvaluator() {
            @Override
            public String evaluate() {
                return getRace().getSponsor().getName();
            }
        });

        evaluators.put(":contribution", new VariableEvaluator() {
            @Override
            public String evaluate() {
                // Concatenates whatever calculateDonation returns, with no number formatting.
                return "" + getRun().calculateDonation(getRace());
            }
        });

        evaluators.put(":beneficiary", new VariableEvaluator() {
            @Override
            public String evaluate() {
                return getRace().getBeneficiaryName();
            }
        });

        evaluators.put(":campaign", new VariableEvaluator() {
            @Override
            public String evaluate() {
                return getRace().getName();
            }
        });

        evaluators.put(":br", new VariableEvaluator() {
            @Override
            public String evaluate() {
                // Lets a stored message put a newline wherever ":br" appears.
                return "\n";
            }
        });
    }

    public Run getRun() {
        return run;
    }

    public Race getRace() {
        return race;
    }

    public Context getContext() {
        return context;
    }

    public String fromString(String message){
        String interpolatedMessage = message;
        // Tokens are searched in the original message, while replacements build up in
        // interpolatedMessage.
        Matcher m = messageVariable.matcher(message);
        while (m.find()) {
            VariableEvaluator e = evaluators.get(m.group());
            // The trailing \b stops a placeholder from matching inside a longer token, so
            // replacing ":type" leaves ":types" alone. quoteReplacement keeps "$" or "\" in a
            // value literal. A token seen twice is replaced on its first pass, and the second pass
            // has nothing left to change.
            if (e != null)
                interpolatedMessage = interpolatedMessage.replaceAll(m.group() + "\\b", Matcher.quoteReplacement(e.evaluate()));
        }
        return interpolatedMessage;
    }
}
