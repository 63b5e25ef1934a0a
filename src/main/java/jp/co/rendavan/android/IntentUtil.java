package jp.co.rendavan.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * intent class.
 */
public class IntentUtil
{
	/**
	 * Reads the speech recognition results. The returned array keeps the order of the list in the
	 * intent, and is empty when the intent has no list.
	 */
	public static String[] getRecognizer( final Intent pIntent )
	{
		ArrayList< String > results = pIntent.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS );
		if ( results == null )
		{
			results = new ArrayList< String >();
		}
		Logger.trace( IntentUtil.class, "getString", "result count is '%d'.", results.size() );
		
		return results.toArray( new String[ 0 ] );
	}
	
	/**
	 * start activity from class.
	 * @param  Class    pClass
	 * @return boolean                  result.
	 */
	public static boolean startActivity( final Class pClass )
	{
		return startActivity( IntentUtil.Request.get( pClass ) );
	}
	
	/**
	 * start activity from class with arguments.
	 * @param  Class       pClass
	 * @param  HashMapEX  pArguments             arguments for intent.
	 * @return boolean                           result.
	 */
	public static boolean startActivity( final Class pClass, final HashMapEX pArguments )
	{
		return startActivity( IntentUtil.Request.get( pClass, pArguments ) );
	}
	
	/**
	 * start activity.
	 * @param  Intent  pIntent       intent.
	 * @return boolean               result.
	 */
	public static boolean startActivity( final Intent pIntent )
	{
		boolean result = false;
		// Returns false and starts nothing when Resource holds no context.
		if ( Resource.hasContext() == false )
		{
			Logger.error( IntentUtil.class, "startActivity", "failed to get context." );
		}
		else
		{
			// start.
			Resource.getContext().startActivity( pIntent );
			result = true;
		}
		
		return result;
	}
	
	/**
	 * start activity with arguments.
	 * @param  Intent      pSource
	 * @param  HashMapEX  pArguments             arguments for intent.
	 * @return boolean                           result.
	 */
	public static boolean startActivity( final Intent pSource, final HashMapEX pArguments )
	{
		return startActivity( IntentUtil.Request.get( pSource, pArguments ) );
	}
	
	/**
	 * intent request.
	 */
	public static class Request
	{
		/**
		 * get request intent.
		 * @param  Class  pClass
		 * @return Intent                    return inteint for activity.
		 */
		public static Intent get( final Class pClass )
		{
			// Null arguments make the next overload skip copying extras.
			return get( pClass, null );
		}
		
		/**
		 * get request intent.
		 * @param  Class       pClass
		 * @param  HashMapEX  pArguments       argument.
		 * @return Intent                      return inteint for activity.
		 */
		public static Intent get( final Class pClass, final HashMapEX pArguments )
		{
			// Null when Resource has no context.
			Intent result = null;
			if ( Resource.hasContext() == false )
			{
				Logger.error( Request.class, "get", "context is null." );
			}
			else
			{
				result = new Intent( Resource.getContext(), pClass );
				if ( pArguments != null )
				{
					result = Request.get( result, pArguments );
				}
			}
			return result;
		}
		
		/**
		 * set arguments for intent.
		 * @param  Intent      pIntent       intent.
		 * @param  HashMapEX  pArguments    arguments.
		 * @return Intent                   result intent.
		 */
		public static Intent get( final Intent pIntent, final HashMapEX pArguments )
		{
			// Every key is cast to String, so a map with a non-String key throws
			// ClassCastException. A null map throws NullPointerException here. The given intent is
			// changed in place and returned.
			for ( final Object key : pArguments.keySet() )
			{
				pIntent.putExtra( ( String )key, pArguments.get( key ) );
			}
			return pIntent;
		}
		
		/**
		 * intent for send chooser.
		 * @param  File    pFile                 target file container.
		 * @param  String  pTitle                chooser title.
		 * @return Intent                   intent for send.
		 */
		public static Intent getSend( final File pFile, final String pTitle )
		{
			Intent result = null;
			
			if ( pFile == null )
			{
				Logger.error( Request.class, "getSend", "file is null." );
			}
			else
			{
				Intent intent = new Intent( Intent.ACTION_SEND );
				// An empty text extra goes along with the file stream.
				intent.putExtra( android.content.Intent.EXTRA_TEXT, "" );
				intent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( pFile ) );
				// The MIME type comes from MimeUtil for this file and decides which apps the
				// chooser lists.
				intent.setType( MimeUtil.get( pFile ) );
				intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				
				// Returns the chooser wrapper, not the send intent itself.
				result = Intent.createChooser( intent, pTitle );
			}
			return result;
		}
		
		/**
		 * intent for browser.
		 * @param  String  pUrl               target url.
		 * @return Intent                     intent.
		 */
		public static Intent getBrowser( final String pUrl )
		{
			return new Intent( Intent.ACTION_VIEW, Uri.parse( pUrl ) );
		}
		
		/**
		 * intent for camera picker.
		 * @return Intent                   intent for camera picker.
		 */
		public static Intent getCameraPicker()
		{
			// The cast picks the Uri overload; a bare null would be ambiguous between the File,
			// String and Uri overloads.
			return Request.getCameraPicker( ( Uri )null );
		}
		
		/**
		 * intent for camera picker.
		 * @param  File    pFile            file container for picture.
		 * @return Intent                   intent for camera picker.
		 */
		public static Intent getCameraPicker( final File pFile )
		{
			Intent result;
			if ( pFile == null )
			{
				Logger.error( Request.class, "getCameraPicker", "file is null." );
				result = null;
			}
			else
			{
				Logger.trace( Request.class, "getCameraPicker", "file '%s' is set.", pFile.getAbsolutePath() );
				result = Request.getCameraPicker( Uri.fromFile( pFile ) );
				
			}
			return result;
		}
		
		/**
		 * intent for camera picker.
		 * @param  String  pPath            file container for picture.
		 * @return Intent                   intent for camera picker.
		 */
		public static Intent getCameraPicker( final String pPath )
		{
			Intent result;
			// Returns null for any path StringUtil.empty rejects.
			if ( StringUtil.empty( pPath ) )
			{
				Logger.error( Request.class, "getCameraPicker", "path is null." );
				result = null;
			}
			else
			{
				result = Request.getCameraPicker( new File( pPath ) );
			}
			return result;
		}
		
		/**
		 * intent for camera picker.
		 * @param  Uri     pUri             file container for picture.
		 * @return Intent                   intent for camera picker.
		 */
		protected static Intent getCameraPicker( final Uri pUri )
		{
			Intent result = new Intent();
			result.setAction( MediaStore.ACTION_IMAGE_CAPTURE );
			result.addCategory( Intent.CATEGORY_DEFAULT );			
			
			// Without EXTRA_OUTPUT the camera returns a small bitmap in the "data" extra, which
			// Response.BitmapEX reads. With it, the picture is written to the Uri instead.
			if ( pUri != null )
			{
				Logger.trace( IntentUtil.class, "getCameraPicker", "EXTRA_OUTPUT is set." );
				result.putExtra( MediaStore.EXTRA_OUTPUT, pUri );
			}
			
			return result;
		}
		
		/**
		 * intent for image picker.
		 * @return Intent                   intent for image picker.
		 */
		public static Intent getImagePicker()
		{
			Intent result = new Intent();
			result.setAction( Intent.ACTION_PICK );
			result.setType( "image/*" );
			// Returns null when no activity on the device can handle the pick, so callers must
			// check before starting it.
			List< ResolveInfo > list = Resource.getContext().getPackageManager().queryIntentActivities( result, PackageManager.MATCH_DEFAULT_ONLY );
			if ( list.size() < 1 )
			{
				Logger.error( Request.class, "getImagePicker", "no image picker intent on this hardware." );
				result = null;
			}
			
			return result;
		}
		
		/**
		 * intent for movie picker.
		 * @return Intent                   intent for movie picker.
		 */
		public static Intent getMoviePicker()
		{
			Intent result = new Intent();
			result.setAction( Intent.ACTION_PICK );
			result.setType( "video/*" );
			
			// Same rule as the image picker: returns null when nothing resolves.
			List< ResolveInfo > list = Resource.getContext().getPackageManager().queryIntentActivities( result, PackageManager.MATCH_DEFAULT_ONLY );
			if ( list.size() < 1 )
			{
				Logger.error( Request.class, "getMoviePicker", "no video picker intent on this hardware." );
				result = null;
			}
			
			return result;
		}
		
		/**
		 * intent for market of current package.
		 * @return Intent                   intent for get market.
		 */
		public static Intent getMarket()
		{
			return getMarket( PackageManagerUtil.getPackageName() );
		}
		
		/**
		 * intent for in market application.
		 * @param  String  pPackageName     package name.
		 * @return Intent                   intent for get market.
		 */
		public static Intent getMarket( final String pPackageName )
		{
			final Uri result = Uri.parse( String.format( "market://details?id=%s", pPackageName ) );
			return new Intent( Intent.ACTION_VIEW, result );
		}
		
		/**
		 * intent for install apk
		 * @param  String  pApk             apk file path.
		 * @return Intent                   intent for install.
		 */
		public static Intent getInstaller( final String pApk )
		{
			final Intent result = new Intent( Intent.ACTION_VIEW );
			// This MIME type is what routes the file to the package installer.
			result.setDataAndType( Uri.fromFile( new File( pApk ) ), "application/vnd.android.package-archive" );
			return result;
		}
		
		/**
		 * intent for recognizer
		 * @param  String  pPrompt
		 * @return Intent                   intent for speech recognition.
		 */
		public static Intent getRecognizer( final String pPrompt )
		{
			Intent intent = null;
			try
			{
				// Any failure while building the intent yields null instead of an exception.
				intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
				intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
				intent.putExtra( RecognizerIntent.EXTRA_PROMPT, pPrompt );
			}
			catch ( final Exception e )
			{
				Logger.error( Request.class, "getRecognizer", "failed to create RecognizerIntent." );
				intent = null;
			}
			
			return intent;
		}
		
		/**
		 * intent for dial.
		 * @param  String  pTel
		 * @return Intent                   intent.
		 */
		public static Intent getDial( final String pTel )
		{
			// ACTION_DIAL only opens the dialer with the number filled in; it places no call.
			return new Intent( Intent.ACTION_DIAL, Uri.parse( StringUtil.format( "tel:%s", pTel ) ) );
		}
		
		/**
		 * intent for call.
		 * @param  String  pTel
		 * @return Intent                   intent.
		 */
		public static Intent getCall( final String pTel )
		{
			// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
			return new Intent( Intent.ACTION_CALL, Uri.parse( StringUtil.format( "tel:%s", pTel ) ) );
		}

		/**
		 * intent for mailto.
		 * @param  String  pAddress
		 * @return Intent                   intent.
		 */
		public static Intent getMailto( final String pAddress )
		{
			return new Intent( Intent.ACTION_SENDTO, Uri.parse( StringUtil.format( "mailto:%s", pAddress ) ) );
		}
		
		/**
		 * intent for mailto.
		 * @param  String  pAddress
		 * @param  String  pTitle
		 * @param  String  pBody
		 * @return Intent                   intent.
		 */
		public static Intent getMailto( final String pAddress, final String pTitle, final String pBody )
		{
			Intent result = new Intent();
			result.setAction( Intent.ACTION_SENDTO );
			result.setData( Uri.parse( StringUtil.format( "mailto:%s", pAddress ) ) );
			// Subject and body travel as extras alongside the mailto address.
			result.putExtra( Intent.EXTRA_SUBJECT, pTitle );
			result.putExtra( Intent.EXTRA_TEXT, pBody );
			return result;
		}
	}
	
	/**
	 * responce class for intent.
	 */
	public static class Response
	{
		/**
		 * responce for bitmap.
		 */
		public static class BitmapEX
		{
			/**
			 * has bitmap.
			 * @param  Intent   pIntent       intent.
			 * @return boolean                result.
			 */
			public static boolean has( final Intent pIntent )
			{
				// Returns false for a null intent, missing extras or an absent "data" entry. Only
				// the first two cases are logged.
				boolean result = false;
				
				if ( pIntent == null )
				{
					Logger.error( BitmapEX.class, "has", "intent is null." );
				}
				else if ( pIntent.getExtras() == null )
				{
					Logger.error( BitmapEX.class, "has", "getExtras() is null." );
				}
				else if ( pIntent.getExtras().get( "data" ) != null )
				{
					result = true;
				}
				
				return result;
			}
			
			/**
			 * get bitmap.
			 * @param  Intent   pIntent       intent.
			 * @return Bitmap                 bitmap data.
			 */
			public static Bitmap get( final Intent pIntent )
			{
				Bitmap result;
				
				if ( pIntent == null )
				{
					Logger.error( BitmapEX.class, "get", "intent is null." );
					result = null;
					
				}
				else if ( pIntent.getExtras() == null )
				{
					Logger.error( BitmapEX.class, "get", "getExtras() is null." );
					result = null;
				}
				else
				{
					// Throws ClassCastException if "data" holds something other than a Bitmap.
					result = ( Bitmap )pIntent.getExtras().get( "data" );
					if ( result == null )
					{
						Logger.error( BitmapEX.class, "get", "bitmap is null." );
						result = null;
					}
					else
					{
						Logger.trace( BitmapEX.class, "get", "bitmap size is ( %d, %d ).", result.getWidth(), result.getHeight() );
					}
				}
				
				return result;
			}
		}
	}
}
