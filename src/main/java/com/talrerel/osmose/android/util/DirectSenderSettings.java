/*
 * Resolves from resources whether direct sending is disabled, enabled or link-based, and derives
 * from that which sender style applies for mail and for links. Each getter stores its result in a
 * static field on its first call and returns that value afterwards, so later changes to the
 * context or resources are not seen. getMailSender builds on getStyle, and getLinkSender calls
 * getMailSender, so asking for the link sender fills all three fields.
 */
package com.talrerel.osmose.android.util;

import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;

public final class DirectSenderSettings
{
    /**
     * Null until getStyle first runs; that null check is what limits resolution to once.
     */
    private static SenderStyle style;
    private static Optional<SenderStyles.SenderStyle> mailSender;
    private static Optional<SenderStyles.SenderStyle> linkSender;

    public static SenderStyle getStyle( final Context context )
    {
        if ( style == null )
        {
            // Any resolved id other than the two known ones falls through to DISABLED.
            switch ( TextUtils2.resolveResourceId( context, R.id.direct_sender_style_value ) )
            {
                case R.id.direct_sender_style_enabled:
                    style = SenderStyle.ENABLED;
                    break;
                case R.id.direct_sender_style_link:
                    style = SenderStyle.LINK;
                    break;
                default:
                    style = SenderStyle.DISABLED;
                    break;
            }
        }
        return style;
    }

    public static boolean isEnabled( final Context context )
    {
        return !getStyle( context ).equals( SenderStyle.DISABLED );
    }

    public static Optional<SenderStyles.SenderStyle> getMailSender( final Context context )
    {
        if ( mailSender == null )
        {
            if ( getStyle( context ).equals( SenderStyle.DISABLED ) )
            {
                mailSender = Optional.absent();
            }
            else
            {
                // When sending is not disabled, the style from SenderStyles is used, except that a
                // style that enables mail is replaced by MAIL.
                mailSender = Optional.of( SenderStyles.getSenderStyle( context ) );
                if ( mailSender.get().enableMail() )
                {
                    mailSender = Optional.of( SenderStyles.SenderStyle.MAIL );
                }
            }
        }
        return mailSender;
    }

    public static Optional<SenderStyles.SenderStyle> getLinkSender( final Context context )
    {
        if ( linkSender == null )
        {
            // A link sender exists only when a mail sender exists and the current sender style
            // enables mail; in every other case it is absent.
            if ( getMailSender( context ).isPresent() )
            {
                final SenderStyles.SenderStyle mailSender = SenderStyles.getSenderStyle( context );
                if ( mailSender.enableMail() )
                {
                    linkSender = Optional.of( mailSender );
                }
                else
                {
                    linkSender = Optional.absent();
                }
            }
            else
            {
                linkSender = Optional.absent();
            }
        }
        return linkSender;
    }

    public enum SenderStyle
    {
        DISABLED,
        ENABLED,
        LINK
    }
}
