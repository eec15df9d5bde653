/*
 * Lists the tracking events an ad or content item can report: clicks on linear, companion,
 * nonlinear and icon creatives, creative views, playback timer points, and ad break start, end and
 * error. One query splits them into kinds tied to playback timing and the click kinds.
 */
package com.obteto.mobilesdk.vmap;

public enum VVTrackingType 
{
    LinearClickMute,
    LinearClickUnmute,
    LinearClickPause,
    LinearClickRewind,
    LinearClickResume,
    LinearClickFullscreen,
    LinearClickExitFullScreen,
    LinearClickExpand,
    LinearClickCollapse,
    LinearClickAcceptInvitation,
    LinearClickClose,
    LinearClickSkip,
    LinearClickThrough,
    LinearClickTracking,
    LinearCustomClick,
    CompanionClickThrough,
    CompanionClickTracking,
    NonLinearClickAcceptInvitation,
    NonLinearClickClose,
    NonLinearClickThrough,
    NonLinearClickTracking,
    IconClickThrough,
    IconClickTracking,
    LinearCreativeView,
    CompanionCreativeView,
    NonLinearCreativeView,
    IconCreativeView,
    ContentCreativeView,
    TimerStart,
    TimerFirstQuartile,
    TimerSecondQuartile,
    TimerThirdQuartile,
    TimerComplete,
    TimerProgress,
    AdBreakStart,
    AdBreakEnd,
    AdBreakError;
    
    /**
     * Returns true for the five creative view kinds, the six Timer kinds and the three AdBreak
     * kinds. All twenty-three click kinds fall to the default branch and get false, so
     * LinearClickSkip gives false while TimerFirstQuartile gives true.
     */
    public boolean appliesToTimers()
    {
        switch(this)
        {
            case LinearCreativeView:
                return true;
            case CompanionCreativeView:
                return true;
            case NonLinearCreativeView:
                return true;
            case IconCreativeView:
                return true;
            case ContentCreativeView:
                return true;
            case TimerStart:
                return true;
            case TimerFirstQuartile:
                return true;
            case TimerSecondQuartile:
                return true;
            case TimerThirdQuartile:
                return true;
            case TimerComplete:
                return true;
            case TimerProgress:
                return true;
            case AdBreakStart:
                return true;
            case AdBreakEnd:
                return true;
            case AdBreakError:
                return true;
            default:
                return false;
        }
    }
}
