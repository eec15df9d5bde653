/*
 * Holds the numeric error codes reported through the error handlers, grouped by hundreds: parsing
 * and version, ad type and size, wrapper, linear, nonlinear, companion, and undefined or VPAID
 * errors. VVErrorSprite writes the chosen code in decimal into its [ERRORCODE] macro, so
 * WrapperTimeoutUri becomes 301.
 */
package com.obteto.mobilesdk.vast;

public final class VVErrorType {
	public final static int XmlParsingError = 100;
	/**
	 * VVInLine reports this for a repeated single-valued tag or for an AdSystem that is too short.
	 */
	public final static int VastInvalidSchema = 101;
	public final static int VastUnsupportedVersion = 102;
	
	public final static int UnsupportedAdType = 200;
	public final static int UnexpectedLinearity = 201;
	public final static int UnexpectedDuration = 202;
	public final static int UnexpectedSize = 203;
	
	public final static int WrapperGeneralError = 300;
	public final static int WrapperTimeoutUri = 301;
	public final static int WrapperExceededLimit = 302;
	public final static int WrapperNoVastResponse = 303;
	
	public final static int LinearUnableToDisplay = 400;
	public final static int LinearUnableToDownloadMedia = 401;
	public final static int LinarTimoutOfResourceFileUri = 402;
	public final static int LinearSupportedResouceTypeNotFound = 403;
	public final static int LinearProblemDisplayingResourceFile = 405;
	
	public final static int NonLinearGeneralAdsError = 500;
	public final static int NonlinearDimensionsError = 501;
	public final static int NonLinearCantFetchResouce = 502;
	public final static int NonLinearSupportedResourceTypeNotFound = 503;
	
	public final static int CompanionGeneralAdsError = 600;
	public final static int CompanionDimensionsError = 601;
	public final static int CompanionUnableToDisplayRequiredResource = 602;
	public final static int CompanionCantFetchResource = 603;
	public final static int CompanionSupportedResourceTypeNotFound = 604;
	
	/**
	 * Code sent for failed click connections through VVErrorHandler.clickConnectionFailedForEvent.
	 */
	public final static int UndefinedError = 900;
	public final static int GeneralVpaidErro = 901;
}
