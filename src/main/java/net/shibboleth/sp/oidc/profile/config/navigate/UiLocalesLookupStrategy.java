package net.shibboleth.sp.oidc.profile.config.navigate;

import java.util.Arrays;
import java.util.List;

import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.primitive.StringSupport;
import net.shibboleth.sp.ddf.DDF;
import net.shibboleth.sp.oidc.profile.context.navigate.AbstractAgentAndRelyingPartyContextLookupFunction;

import org.opensaml.messaging.context.MessageContext;

/**
 * Strategy function to get a list of locales for the authentication request from the {@code ui_locales}
 * member of the input {@link DDF}.
 */
public class UiLocalesLookupStrategy extends AbstractAgentAndRelyingPartyContextLookupFunction<List<String>> {

	/** {@inheritDoc} */
	@Override
	public List<String> apply(final MessageContext messageContext) {
		final DDF input = getDDF(messageContext, DDFDirection.INPUT);
		List<String> uiLocales = CollectionSupport.emptyList();
		
		if (input != null) {
			final String uiLocalesFromDDF = input.getmember("ui_locales").string();
			if (StringSupport.trimOrNull(uiLocalesFromDDF) != null) {
				// The result keeps the agent's order and any duplicates. For example, "fr-CA  en"
				// gives [fr-CA, en]. There is no agent restriction and no configuration fallback.
				uiLocales = Arrays.stream(uiLocalesFromDDF.split("\\s+")).filter(s -> !s.isEmpty()).toList();
			}
		}
				
		return uiLocales;
	}

}
