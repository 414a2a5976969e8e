/*
 * Sends one named analytics event to FlurryAgent.logEvent for each user action in the app, with
 * one static method per action. Each method builds the event name by joining a fixed label with
 * any caller arguments, such as a volume, view or dialog name. The same action with different
 * arguments is therefore recorded under separate event names. The class keeps no state and needs
 * no particular call order. By Java string concatenation, a null argument becomes the text "null"
 * in the event name.
 */
package com.evnotra.qaplatform.flurry;

import com.flurry.android.FlurryAgent;

public class FlurryLogger
{
    /**
     * Records a completed sign-up.
     */
    public static void logSignUp()
    {
        FlurryAgent.logEvent( "Sign Up" + '\u200b' );
    }

    public static void logQuestionAnswered(String volume)
    {
        FlurryAgent.logEvent( "Question Answered - " + volume );
    }

    /**
     * Unlike the other methods, the argument comes before the label: an answer of "B" is logged as
     * "B Chosen".
     */
    public static void logAnswerChosen(String answer)
    {
        FlurryAgent.logEvent( answer + " Chosen" );
    }

    public static void logReadUnattemptedQuestion(String volume)
    {
        FlurryAgent.logEvent( "Read Unattempted Question - " + volume );
    }
    
    public static void logReadPreviouslyAnsweredQuestion(String volume)
    {
        FlurryAgent.logEvent( "Read Previously Answered Question - " + volume );
    }
    
    public static void logClickNextQuestion(String volume)
    {
        FlurryAgent.logEvent( "Click Next Question - " + volume );
    }
    
    public static void logClickPreviousQuestion(String volume)
    {
        FlurryAgent.logEvent( "Click Previous Question - " + volume );
    }
    
    public static void logOpenKeywords(String volume)
    {
        FlurryAgent.logEvent( "Open Keywords - " + volume );
    }
    
    /**
     * Both arguments go into the name: viewName "Keywords" and volume "Vol 2" give "Use of Search
     * in Keywords - Vol 2".
     */
    public static void logUseOfSearch(String viewName, String volume)
    {
        FlurryAgent.logEvent( "Use of Search in " + viewName + " - " + volume );
    }
    
    public static void logOpenFigureViewer()
    {
        FlurryAgent.logEvent( "Open Figure Viewer" );
    }
    
    public static void logViewingQuestions(String volume)
    {
        FlurryAgent.logEvent( "Viewing questions - " + volume );
    }
    
    /**
     * Logged per volume, like the other volume-suffixed events, so totals across volumes must be
     * summed from separate event names.
     */
    public static void logReAnswerPreviouslyAnsweredQuestions(String volumeName)
    {
        FlurryAgent.logEvent( "Re-answer Previously Answered Questions - " + volumeName );
    }
    
    public static void logMarkedAsFavorite()
    {
        FlurryAgent.logEvent( "Marked as Favorite" );
    }
    
    public static void logOpenSettings()
    {
        FlurryAgent.logEvent( "Open Settings" );
    }
    
    public static void logOpenHyperlinkedReference(String dialogName)
    {
        FlurryAgent.logEvent( "Open Hyperlinked Reference - " + dialogName );
    }
    
    public static void logOpenFavorites()
    {
        FlurryAgent.logEvent( "Open Favorites" );
    }
    
    public static void logOpenNotes()
    {
        FlurryAgent.logEvent( "Open Notes" );
    }

    public static void logRestorePastPurchases()
    {
        FlurryAgent.logEvent( "Restore past purchases" );
    }

    public static void logViewCHESTSection()
    {
        FlurryAgent.logEvent( "View CHEST Section" );
    }

    public static void logViewSeekSection()
    {
        FlurryAgent.logEvent( "View SEEK Section" );
    }

    public static void logClickOnAbbrSection(String name)
    {
        FlurryAgent.logEvent( "Click on Abbr Section - " + name );
    }

    public static void logOpenInformation(String content)
    {
        FlurryAgent.logEvent( "Open Information - " + content );
    }

    public static void logOpenInfoAndCredits()
    {
        FlurryAgent.logEvent( "Open Info and Credits" );
    }

    public static void logOpenTopics(String volume)
    {
        FlurryAgent.logEvent( "Open Topics - " + volume );
    }

    public static void logOpenEducationProducts()
    {
        FlurryAgent.logEvent( "Open Education Products" );
    }

    public static void logOpenLogin()
    {
        FlurryAgent.logEvent( "Open Login" );
    }

    public static void logOpenShare()
    {
        FlurryAgent.logEvent( "Open Share" );
    }

    public static void logOpenFeedback()
    {
        FlurryAgent.logEvent( "Open Feedback" );
    }

    public static void logOpenAccp()
    {
        FlurryAgent.logEvent( "Open Accp" );
    }

    /**
     * The volume name is the event suffix, so each volume's reset is recorded as its own event.
     */
    public static void logResetStatistics(String volumeName)
    {
        FlurryAgent.logEvent( "Reset Statistics - " + volumeName );
    }

    /**
     * The set title becomes part of the name, giving one event name per purchasable set.
     */
    public static void logBuySet(String title)
    {
        FlurryAgent.logEvent( "Buy Set - " + title );
    }

    public static void logFollowACCPWeblinks()
    {
        FlurryAgent.logEvent( "Follow ACCP Weblinks" );
    }

    public static void logViewAAOHNSFSection()
    {
        FlurryAgent.logEvent( "View AAO-HNSF Section" );
    }

    public static void logTakeTextNote()
    {
        FlurryAgent.logEvent( "Take Text Note" );
    }

    public static void logTakeAudioNote()
    {
        FlurryAgent.logEvent( "Take Audio Note" );
    }

    public static void logViewFAQSection()
    {
        FlurryAgent.logEvent( "View FAQ Section" );
    }

    public static void logViewAMMOSection()
    {
        FlurryAgent.logEvent( "View AMMO Section" );
    }

    /**
     * Takes no arguments, so every call records the same event name.
     */
    public static void logViewAcademyQSection()
    {
        FlurryAgent.logEvent( "View AcademyQ Section" );
    }
}
