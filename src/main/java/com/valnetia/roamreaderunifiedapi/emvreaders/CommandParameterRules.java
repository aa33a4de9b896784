/*
 * Holds, for each EMV reader command, which request parameters are required or optional, and
 * checks a request map against them. A static initializer fills one shared map from each Command
 * to its set of ParameterRule entries once, when the class is first used; later calls only read
 * it. findMissingParameter first reads the Command entry from the caller's map, looks up that
 * command's rules through getRules, and reports the first required parameter that is absent as a
 * key. Optional rules are listed but not checked here; getRules also exposes the sets to the rest
 * of the package.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class CommandParameterRules {
	
	/**
	 * Built once by initRules and only read afterwards. A command not registered below has no
	 * rules. The sets handed out are the stored ones, so a caller that changes one changes every
	 * later check.
	 */
	private static final Map<Command, Set<ParameterRule>> commandRules = new HashMap<Command, Set<ParameterRule>>();
	
	static{
		// Runs at class load, so the map is filled before findMissingParameter or getRules can be
		// called.
		initRules();
	}
	
	/**
	 * Returns the first required parameter missing from the map, or null when all are present; a
	 * request without a Command entry yields Parameter.Command itself. Example: for
	 * EMVStartTransaction with Command, TransactionCurrencyCode and TransactionType present but
	 * TransactionDate absent, the result is TransactionDate.
	 */
	static Parameter findMissingParameter(Map<Parameter, Object> commandParameters) {
		// The value is cast without a check, so a Command key holding another type throws
		// ClassCastException.
		Command command = (Command) commandParameters.get(Parameter.Command);
		if (command == null) {
			return Parameter.Command;
		}
		// This local shadows the static map of the same name and holds only this command's set.
		Set<ParameterRule> commandRules = getRules(command);
		// A command with no registered rules passes and gets null, meaning nothing is missing.
		if (commandRules != null) {
			for (ParameterRule rule : commandRules) {
				// Only key presence counts, so a key mapped to null satisfies the rule. When
				// several required parameters are absent, which one is returned follows HashSet
				// iteration order, so it is not fixed.
				if (rule.isRequired() && !commandParameters.containsKey(rule.getParameter())) {
					return rule.getParameter();
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a command that has no rules.
	 */
	static Set<ParameterRule> getRules(Command command) {
		return commandRules.get(command);
	}
	
	private static void initRules() {
		// StartTransaction rules
		Set<ParameterRule> startTransactionRules = new HashSet<ParameterRule>();
		// Command is listed as required in every set, but findMissingParameter has already
		// returned before the rules are read when it is absent.
		startTransactionRules.add(new ParameterRule(Parameter.Command, true));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionCurrencyCode, true));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionType, true));
		// All amounts are optional here, in both numeric and binary forms, so a request without
		// any amount still passes the check.
		startTransactionRules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
		startTransactionRules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
		startTransactionRules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
		startTransactionRules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionCurrencyExponent, false));
		// The four required entries for starting a transaction are Command,
		// TransactionCurrencyCode, TransactionType and TransactionDate.
		startTransactionRules.add(new ParameterRule(Parameter.TransactionDate, true));
		startTransactionRules.add(new ParameterRule(Parameter.AcquirerIdentifier, false));
		startTransactionRules.add(new ParameterRule(Parameter.MerchantCategoryCode, false));
		startTransactionRules.add(new ParameterRule(Parameter.MerchantIdentifier, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalIdentification, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalRiskManagementData, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionTime, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalCapabilities, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalType, false));
		startTransactionRules.add(new ParameterRule(Parameter.POSEntryMode, false));
		startTransactionRules.add(new ParameterRule(Parameter.AmountReferenceCurrency, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionReferenceCurrency, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionReferenceCurrencyExponent, false));
		startTransactionRules.add(new ParameterRule(Parameter.AdditionalTerminalCapabilities, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionSequenceCounter, false));
		startTransactionRules.add(new ParameterRule(Parameter.DefaultValueForDDOL, false));
		startTransactionRules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
		startTransactionRules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalConfiguration, false));
		startTransactionRules.add(new ParameterRule(Parameter.OverallContactlessTransactionLimit, false));
		startTransactionRules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
		startTransactionRules.add(new ParameterRule(Parameter.ExtraProgressMessageFlag, false));
		startTransactionRules.add(new ParameterRule(Parameter.RetryConfigurationFlag, false));
		startTransactionRules.add(new ParameterRule(Parameter.AcquirerExclusionList, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionClass, false));
		startTransactionRules.add(new ParameterRule(Parameter.KSN, false));
		startTransactionRules.add(new ParameterRule(Parameter.EncryptedTrack, false));
		startTransactionRules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));
		startTransactionRules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
		startTransactionRules.add(new ParameterRule(Parameter.P2Field, false));
		startTransactionRules.add(new ParameterRule(Parameter.GenerateACControl, false));
		startTransactionRules.add(new ParameterRule(Parameter.TerminalApplicationVersionNumber, false));
		startTransactionRules.add(new ParameterRule(Parameter.ForceOnlinePIN, false));
		startTransactionRules.add(new ParameterRule(Parameter.EnableContactlessPINBypass, false));
		startTransactionRules.add(new ParameterRule(Parameter.TransactionCategoryCode, false));
		commandRules.put(Command.EMVStartTransaction, startTransactionRules);
		
		//TransactionData Rules
		Set<ParameterRule> transactionDataRules = new HashSet<ParameterRule>();
		transactionDataRules.add(new ParameterRule(Parameter.Command, true));
		transactionDataRules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
		transactionDataRules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
		transactionDataRules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
		transactionDataRules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
		transactionDataRules.add(new ParameterRule(Parameter.AmountOfLasttransactionWithSameCard, false));
		transactionDataRules.add(new ParameterRule(Parameter.CardIsInTheHotlist, false));
		transactionDataRules.add(new ParameterRule(Parameter.TransactionForcedOnline, false));
		transactionDataRules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
		// Besides Command, transaction data requires the floor limit, the threshold value, both
		// target percentages and all three terminal action codes; amounts and the other terminal
		// fields stay optional.
		transactionDataRules.add(new ParameterRule(Parameter.TerminalFloorLimit, true));
		transactionDataRules.add(new ParameterRule(Parameter.TerminalCapabilities, false));
		transactionDataRules.add(new ParameterRule(Parameter.ThresholdValue, true));
		transactionDataRules.add(new ParameterRule(Parameter.TargetPercentage, true));
		transactionDataRules.add(new ParameterRule(Parameter.Maximumtargetpercentage, true));
		transactionDataRules.add(new ParameterRule(Parameter.TerminalActionCodeDefault, true));
		transactionDataRules.add(new ParameterRule(Parameter.TerminalActionCodeDenial, true));
		transactionDataRules.add(new ParameterRule(Parameter.TerminalActionCodeOnline, true));
		transactionDataRules.add(new ParameterRule(Parameter.DefaultValueForDDOL, false));
		transactionDataRules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
		transactionDataRules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
		transactionDataRules.add(new ParameterRule(Parameter.VerificationonlyTransactionFlag, false));
		transactionDataRules.add(new ParameterRule(Parameter.MasterSessionKeyLocator, false));
		transactionDataRules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));
		transactionDataRules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
		transactionDataRules.add(new ParameterRule(Parameter.KSN, false));
		transactionDataRules.add(new ParameterRule(Parameter.EncryptedTrack, false));
		commandRules.put(Command.EMVTransactionData, transactionDataRules);
		
		// TransactionComplete rules
		Set<ParameterRule> transactionCompleteRules = new HashSet<ParameterRule>();
		transactionCompleteRules.add(new ParameterRule(Parameter.Command, true));
		// Completing a transaction requires only the result of the online process beyond Command;
		// issuer scripts, authorization fields and amounts are optional.
		transactionCompleteRules.add(new ParameterRule(Parameter.ResultofOnlineProcess, true));
		transactionCompleteRules.add(new ParameterRule(Parameter.IssuerScript1, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.IssuerScript2, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.AuthorizationCode, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.AuthorizationResponseCode, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.IssuerAuthenticationData, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.KSN, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.EncryptedTrack, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
		transactionCompleteRules.add(new ParameterRule(Parameter.GenerateACControl, false));
		commandRules.put(Command.EMVCompleteTransaction, transactionCompleteRules);
		
		//TransactionStop rules
		Set<ParameterRule> transactionStopRules = new HashSet<ParameterRule>();
		// Stop has no required parameter beyond Command, so any request that names this command
		// passes.
		transactionStopRules.add(new ParameterRule(Parameter.Command, true));
		transactionStopRules.add(new ParameterRule(Parameter.AlternateMessageForRemoveCardPrompt, false));
		transactionStopRules.add(new ParameterRule(Parameter.ContactlessSignatureCheckResult, false));
		commandRules.put(Command.EMVTransactionStop, transactionStopRules);
	}
}
