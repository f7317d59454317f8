package uk.gov.melmenex.reform.idam.authtree.mfa.outcome;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.auth.node.api.OutcomeProvider;
import org.forgerock.util.i18n.PreferredLocales;

/**
 * Lists every {@link uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome} of the node, with its name as the id.
 */
public class IDAMAuthDecisionOutcomeProvider implements OutcomeProvider {

    /**
     * Ids follow the enum's declaration order. The display name is the constant name as well, the
     * same for every locale and node attribute.
     */
    @Override
    public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
        // Inside this class, Outcome is OutcomeProvider.Outcome, so the node's enum is named in full.
        return Arrays.stream(uk.gov.melmenex.reform.idam.authtree.mfa.outcome.Outcome.values())
                .map(outcome -> new Outcome(outcome.name(), outcome.name()))
                .collect(Collectors.toList());
    }
}
