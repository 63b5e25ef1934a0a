/*
 * Declares nothing of its own; all behavior comes from MainServiceListenerSupport.
 */
package jp.co.rendavan.micro.core;

public class MainService extends MainServiceListenerSupport
{
}
