package com.ibm.proxy;

import com.ibm.proxy.util.ProxyUtils;
import com.ibm.proxy.util.TargetValidator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Forwards each client request over HTTPS to a target host picked by the asmip parameter, and
 * rewrites returned HTML so links and forms carry asmip again. The target host and path live in
 * instance fields shared by all clients, so doGet and doPost are synchronized to keep one
 * request's target from changing under another.
 */
public class AsmProxy extends HttpServlet
{

	private static final String POST = "POST";
	private static final String ASM_SESSION = "asm_session";
	private static final String GET = "GET";
	private static final String ASMIP = "asmip";
	private TargetValidator validator = new TargetValidator();
	private static final String HTTPS = "https";
	Protocol asmHttps ;

	public AsmProxy()
	{
		asmHttps = new Protocol(HTTPS, new ASMSSLProtocolSocketFactory(), 443);
		// registerProtocol is process-wide. After construction, every commons-httpclient request
		// with an https URL in this JVM uses ASMSSLProtocolSocketFactory, not only this servlet's
		// requests.
		Protocol.registerProtocol(HTTPS, asmHttps);
	}
	
	/**
	 * Performs an HTTP GET request
	 *
	 * @param request
	 *            The {@link HttpServletRequest} object passed in by the servlet
	 *            engine representing the client request to be proxied
	 * @param response
	 *            The {@link HttpServletResponse} object by which we can send a
	 *            proxied response to the client
	 * @throws IOException
	 *             Can be thrown by the {@link HttpClient}.executeMethod
	 * @throws ServletException
	 *             Can be thrown to indicate that another error has occurred
	 */
	@Override
	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		printlog(LOG_INFO,GET);
		String ipAddress = request.getParameter(ASMIP);
		// Starts true, so a request without asmip is still proxied to the host already held in
		// ProxyHost. isRequestForFrames only changes the log message.
		boolean isValidTarget = true;
		if (ipAddress == null)
		{
			if(isRequestForFrames(request))
			{
				printlog(LOG_INFO,				
						" requested for Frame procession ");
			}
			else
			{
				printlog(LOG_INFO,
						" \"asmip\" Parameter is not available in Query String ");
			}
		}	
		else
		{
		isValidTarget = setProxyHost(ipAddress);
		}
		if (isValidTarget)
		{
			String serverURL = getProxyURL(request);
			printlog(LOG_INFO,"Requested URL " + request.getRequestURL());
			printlog(LOG_INFO,"Processing URL " + serverURL);

			GetMethod getMethodProxyRequest = new GetMethod(serverURL);
			// Forward the request headers
			setProxyRequestHeaders(request, getMethodProxyRequest);

			// Execute the proxy request
			try
			{
				this.executeProxyRequest(getMethodProxyRequest, request, response);
			}
			catch (Throwable t)
			{
				printlog(LOG_ERROR,"Exception in executeProxyRequest: " + t);
				// Every failure lands here, including the ServletException for a redirect without
				// Location and the RuntimeException for an unreadable meta refresh, and each is
				// reported as 408.
				response.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);

			}
		}

	}

	/**
	 * Performs an HTTP POST request
	 *
	 * @param request
	 *            The {@link HttpServletRequest} object passed in by the servlet
	 *            engine representing the client request to be proxied
	 * @param response
	 *            The {@link HttpServletResponse} object by which we can send a
	 *            proxied response to the client
	 * @throws IOException
	 *             Can be thrown by the {@link HttpClient}.executeMethod
	 * @throws ServletException
	 *             Can be thrown to indicate that another error has occurred
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		printlog(LOG_INFO,POST);
		// define if the target is valid .
		boolean[] isValidTarget = { true };
		
		// read the request body and take the target from it; the mark keeps the
		// bytes read for the multipart parser
		InputStream requestStream = new BufferedInputStream(request.getInputStream());
		// The mark must cover the whole body, because getIpForPost reads it to the end and the
		// multipart path then rewinds with reset(). A body longer than MAXFILEUPLOADSIZE can
		// invalidate the mark, and reset() then throws IOException.
		requestStream.mark(MAXFILEUPLOADSIZE);
		// getIpForPost returns the body and reports validity through element 0. When the body has
		// no asmip value the flag stays true, and the request goes to whatever ProxyHost an
		// earlier request set.
		String requestBodyParams = getIpForPost(requestStream, isValidTarget);
		if (isValidTarget[0])
		{
			// Create a standard Post Method
			PostMethod postRequest = new PostMethod(getProxyURL(request));
			// Forward the request headers
			setProxyRequestHeaders(request, postRequest);

			if (ServletFileUpload.isMultipartContent(request))
			{
				// Rewind to the mark so the multipart parser sees the body from its first byte.
				// This must happen before handleMultipartPost, since getIpForPost has already
				// drained the stream.
				requestStream.reset();
				handleMultipartPost(postRequest, request, requestStream);
			}
			else
			{
				handleStandardPost(postRequest, requestBodyParams);
			}
			try
			{
				executeProxyRequest(postRequest, request, response);
			}
			catch (Throwable t)
			{
				printlog(LOG_ERROR,"Exception in executeProxyRequest: " + t);
				response.setStatus(HttpServletResponse.SC_REQUEST_TIMEOUT);
			}
	}
}

	
	/**
	 * This method handles multipart POST operations
	 * 
	 * @param postRequest
	 *            The HTTP POST request to proxy
	 * @param request
	 *            The {@link HttpServletRequest} to proxy
	 * @param requestStream
	 *            The request body, which the request's own stream no longer holds
	 * @throws ServletException
	 *             Signals that another problem has occurred
	 */
	@SuppressWarnings("unchecked")
	private void handleMultipartPost(PostMethod postRequest, HttpServletRequest request, final InputStream requestStream) throws ServletException
	{
		// configure File upload object
		DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
		// saving the threshhold limit .
		diskFileItemFactory.setSizeThreshold(getMaxFileUploadSize());
		// The threshold equals the upload limit, so items up to that size stay in memory instead
		// of this directory. get() below loads each file fully into memory.
		diskFileItemFactory.setRepository(FILE_UPLOAD_TEMP_DIRECTORY);

		// Create a new file upload handler based on the Apache Commons
		// FileUpload
		ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
		// Loop through the uploaded files and convert them to be submitted via
		// POST
		try
		{
			// The request's own input stream is already consumed, so the parser is handed the
			// rewound copy. Content type and length still come from the request.
			List<FileItem> listFileItems = servletFileUpload.parseRequest(new ServletRequestContext(request)
			{
				@Override
				public InputStream getInputStream()
				{
					return requestStream;
				}
			});
			List<Part> listParts = new ArrayList<Part>();

			for (FileItem fileItemCurrent : listFileItems)
			{
				if (fileItemCurrent.isFormField())
				{
					StringPart stringPart = new StringPart(fileItemCurrent.getFieldName(), fileItemCurrent.getString());
					listParts.add(stringPart);
				}
				else
				{
					FilePart filePart = new FilePart(fileItemCurrent.getFieldName(),
							new ByteArrayPartSource(fileItemCurrent.getName(), fileItemCurrent.get()));
					listParts.add(filePart);
				}
			}

			MultipartRequestEntity multipartRequestEntity = new MultipartRequestEntity(
					listParts.toArray(new Part[] {}), postRequest.getParams());

			postRequest.setRequestEntity(multipartRequestEntity);

			// The current content-type header (received from the client) IS of
			// type
			// "multipart/form-data", but the content-type header also contains
			// the
			// chunk boundary string of the chunks. Currently, this header is
			// using
			// the boundary of the client request, since we blindly copied all
			// headers
			// from the client request to the proxy request. However, we are
			// creating
			// a new request with a new chunk boundary string, so it is
			// necessary that we
			// re-set the content-type string to reflect the new chunk
			// boundary string
			postRequest.setRequestHeader(STRING_CONTENT_TYPE_HEADER_NAME, multipartRequestEntity.getContentType());
		}
		catch (FileUploadException fileUploadException)
		{
			throw new ServletException(fileUploadException);
		}
	}

	/**
	 * This method handles standard POST requests by passing the raw body on
	 * 
	 * @param request
	 *            The HTTP POST request to proxy
	 * @param strIpBody
	 *            The body read from the client request
	 */
	private void handleStandardPost(PostMethod request, String strIpBody)
	{
		request.setRequestBody(strIpBody);
	}

	private boolean isRequestForFrames(HttpServletRequest request)
	{
		String queryString = request.getQueryString();
		String requstedUri = request.getRequestURI();
		printlog(LOG_INFO,"requested URI " + requstedUri);

		if (queryString != null)
		{
			if (queryString.contains("form=1") || queryString.contains("form=2")
					|| queryString.contains("form=4") || queryString.contains("form=5"))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Reads the POST body, sets the proxy host from its asmip value and
	 * returns the body as a string.
	 */
	private String getIpForPost(InputStream servletInputStream, boolean[] isValidTarget) throws IOException

	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream(servletInputStream);

		StringBuffer mySBuffer = new StringBuffer();
		int intNextByte;
		final ArrayList<Byte> respBytes = new ArrayList<Byte>();
		while ((intNextByte = bufferedInputStream.read()) != -1)
		{
			final Byte respByte = new Byte((byte) (intNextByte & 0xFF));
			respBytes.add(respByte);
		}
		final int respSize = respBytes.size();

		final byte[] respBody = new byte[respSize];
		for (int j = 0; j < respSize; j++)
			respBody[j] = respBytes.get(j).byteValue();

		ByteArrayInputStream bis = new ByteArrayInputStream(respBody);
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));

		while (br.ready())
		{
			String line = br.readLine();
			// readLine drops line ends, so the lines are joined with no separator, and
			// handleStandardPost forwards that joined text as the body.
			mySBuffer.append(line);
		}

		String line = null;
		while ((line = br.readLine()) != null)
		{
			mySBuffer.append(line);
		}

		int startLoc = mySBuffer.indexOf("asmip=");
		int endLoc = mySBuffer.indexOf("&", startLoc + 1);
		if (endLoc < 0)
		{
			endLoc = mySBuffer.length();
		}
		printlog(LOG_INFO," String Buffer " + mySBuffer + " startLoc : " + startLoc + " endLoc : "
				+ endLoc);

		// The +6 skips "asmip=", and only the first occurrence is used; the value is not
		// URL-decoded. Example: "a=1&asmip=T&b=2" gives startLoc 4 and endLoc 11, so the value is
		// T.
		String ip = startLoc < 0 ? null : mySBuffer.substring(startLoc + 6, endLoc);
		printlog(LOG_INFO,"Extracted IP from" + ip);

		if (ip != null)
		{
			isValidTarget[0] = setProxyHost(ip);
		}

		return mySBuffer.toString();
	}

	/**
	 * Executes the {@link HttpMethod} passed in and sends the proxy response
	 * back to the client via the given {@link HttpServletResponse}
	 *
	 * @param proxyRequest
	 *            An object representing the proxy request to be made
	 * @param servletRequest
	 *            An object to pull parameters/headers from the client
	 * @param servletResponse
	 *            An object to send the proxy response back to the client
	 * @throws IOException
	 *             Can be thrown by the {@link HttpClient}.executeMethod
	 * @throws ServletException
	 *             Can be thrown to indicate that another error has occurred
	 */
	@SuppressWarnings("deprecation")
	private void executeProxyRequest(HttpMethod proxyRequest, HttpServletRequest servletRequest,
			HttpServletResponse servletResponse) throws IOException, ServletException {
		HttpClient httpClient = new HttpClient();
		
		httpClient.getHostConfiguration().setHost(getProxyHost(), getProxyPort(), asmHttps);		
	
		// Redirects are not followed so the Location header can be rewritten below to point back
		// at this servlet.
		proxyRequest.setFollowRedirects(false);

		// Execute the request
		int proxyResponseCode = 0;
		try {
			proxyResponseCode = httpClient.executeMethod(proxyRequest);
		} catch(SSLException ssl) {
			printlog(LOG_INFO,"Couldn't connect with encryption enabled, looks like it is squadrons FSP. Trying again with no encryption.");
			// retry with a cipher suite that has no encryption, for this retry only
			String cipherSuites = System.setProperty("https.cipherSuites", "SSL_RSA_WITH_NULL_MD5");
			try {
				proxyResponseCode = httpClient.executeMethod(proxyRequest);
			} finally {
				if (cipherSuites == null) {
					System.clearProperty("https.cipherSuites");
				} else {
					System.setProperty("https.cipherSuites", cipherSuites);
				}
			}
			ssl.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		printlog(LOG_INFO,"ProxyResponseCode " + proxyResponseCode);
		// Check if the proxy response is a redirect
		if (proxyResponseCode >= HttpServletResponse.SC_MULTIPLE_CHOICES /* 300 */
				&& proxyResponseCode < HttpServletResponse.SC_NOT_MODIFIED/* 304 */)
		{
			// Only 300 to 303 reach here. 304 is handled next, and 305 and higher take the
			// pass-through path.
			String stringStatusCode = Integer.toString(proxyResponseCode);
			Header locationHeader = proxyRequest.getResponseHeader(STRING_LOCATION_HEADER);
			String stringLocation = locationHeader == null ? null : locationHeader.getValue();

			if (stringLocation == null)
			{
				throw new ServletException("Recieved status code: " + stringStatusCode + " but no "
						+ STRING_LOCATION_HEADER + " header was found in the response");
			}

			// Modify the redirect to go to this proxy servlet rather that the
			// proxied host
			String serverHostName = servletRequest.getServerName();
			
			if (servletRequest.getServerPort() != 80)
			{
				serverHostName += ":" + servletRequest.getServerPort();
			}

			serverHostName += servletRequest.getContextPath();

			servletResponse.sendRedirect(stringLocation.replace(getProxyHostAndPort() + (ProxyPath != null ? getProxyPath() : ""),
					serverHostName));

			return;
		}
		else if (proxyResponseCode == HttpServletResponse.SC_NOT_MODIFIED)
		{
			// 304 needs special handling: the server sends no body
			// because the resource has not changed.
			servletResponse.setIntHeader(STRING_CONTENT_LENGTH_HEADER_NAME, 0);
			servletResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		}

		// Pass the response code back to the client
		servletResponse.setStatus(proxyResponseCode);

		InputStream inputStreamProxyResponse = null;
		try
		{
			inputStreamProxyResponse = proxyRequest.getResponseBodyAsStream();
		}
		catch (IOException ex)
		{
			// One retry; a second IOException propagates to the caller.
			inputStreamProxyResponse = proxyRequest.getResponseBodyAsStream();
		}

		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStreamProxyResponse);

		// Only 200 and 206 bodies are read, rewritten and sent. For other codes only the status is
		// set, with no headers or body.
		if ((proxyResponseCode == HttpServletResponse.SC_OK || proxyResponseCode == HttpServletResponse.SC_PARTIAL_CONTENT))
		{

			StringBuffer HtmlContentBuffer = new StringBuffer();
			int intNextByte;
			final ArrayList<Byte> respBytes = new ArrayList<Byte>();
			while ((intNextByte = bufferedInputStream.read()) != -1)
			{
				final Byte respByte = new Byte((byte) (intNextByte & 0xFF));
				respBytes.add(respByte);
			}
			final int respSize = respBytes.size();

			final byte[] respBody = new byte[respSize];
			for (int j = 0; j < respSize; j++)
				respBody[j] = respBytes.get(j).byteValue();

			ByteArrayInputStream bis = new ByteArrayInputStream(respBody);
			// The whole body is held in memory and decoded with the platform default charset.
			// readLine drops line ends and a "\n" is re-added, so CRLF becomes LF.
			BufferedReader br = new BufferedReader(new InputStreamReader(bis));
			printlog(LOG_INFO,servletRequest.getQueryString());
			while (br.ready())
			{
				String line = br.readLine();
				Pattern myPattern = Pattern.compile("status_frame.OpenHelp\\('([0-9]+)");
				Matcher matcher = myPattern.matcher(line);
				if (matcher.find())

				{
					// Example: status_frame.OpenHelp('12 becomes
					// status_frame.OpenHelp('12&asmip=T, so help links keep the target.
					line = line.replace(matcher.group(0), (matcher.group(0) + "&asmip=" + getProxyHost()));
				}

				HtmlContentBuffer.append(line + "\n");

			}

			// The meta refresh is searched for before any rewriting below.
			String metaRefresh = ProxyUtils.findMatch("<meta http-equiv=\"refresh\" content=\".*\">", HtmlContentBuffer.toString());
			String ipQueryString = "<a href='cgi?asmip=" + ProxyHost + "&";
			// Example: <a href='cgi?a=1'> becomes <a href='cgi?asmip=T&a=1'>. The double-quote
			// form is handled on the next line.
			String htmlContent = HtmlContentBuffer.toString().replaceAll("<a href='cgi\\?", ipQueryString);
			htmlContent = htmlContent.replaceAll("<a href=\"cgi\\?", "<a href=\"cgi?asmip=" + ProxyHost + "&");
			htmlContent = htmlContent.replaceAll("/images/", "/asmproxy/");

			HtmlContentBuffer = new StringBuffer(htmlContent);
			String myField = "<INPUT TYPE='HIDDEN' NAME='asmip' VALUE=\"" + ProxyHost + "\">";

			// Only the first lowercase "</form>" gets the hidden asmip field. Later forms and
			// "</FORM>" are left unchanged.
			int loc = HtmlContentBuffer.indexOf("</form>");
			if (loc != -1)
			{
				 HtmlContentBuffer.insert(loc, myField);
			}
			

			if (metaRefresh != null)
			{
				String refreshUrl = ProxyUtils.findMatch("URL=.*\"", metaRefresh);

				if (refreshUrl == null)
				{
					throw new RuntimeException("Couldn't extract refresh URL!");
				}

				String uri = proxyRequest.getURI().toString();
				String path = ProxyUtils.between(refreshUrl, "URL=", "\"");
				uri = uri.replace("http://", "");
				uri = uri.replace("https://", "");
				uri = uri.replaceAll("[/?].*", "");

				boolean isValidTarget = setProxyHost(uri);

				if (isValidTarget)
				{
					setProxyPath(path);
					printlog(LOG_INFO,"calling internal doGet() method");	
					// Monitors are reentrant, so calling the synchronized doGet from inside doGet
					// or doPost does not block. The nested call reuses the client's query string
					// and writes the response itself. A refreshed page with its own meta refresh
					// recurses again, and ProxyPath stays set for later requests.
					doGet(servletRequest, servletResponse);
					printlog(LOG_INFO,"ending internal doGet() method");	
				}

				// If the refresh host fails validation, nothing is written beyond the status
				// already set.
				return;
			}

			Header[] headerArrayResponse = proxyRequest.getResponseHeaders();
			printlog(LOG_INFO,"=====================================");		
			printlog(LOG_INFO," RESPONSE Headers back to the browser");	
			printlog(LOG_INFO,"=====================================");		

			for (Header header : headerArrayResponse)
			{
				// skip chunked transfer-encoding and the length, the body has
				// already been read in full above and rewritten.
				if ((!header.getName().equalsIgnoreCase("Transfer-Encoding")
						|| !header.getValue().equalsIgnoreCase("chunked"))
						&& !header.getName().equalsIgnoreCase(STRING_CONTENT_LENGTH_HEADER_NAME))
				{
					servletResponse.setHeader(header.getName(), header.getValue());
				}
				printlog(LOG_INFO,"RESPONSE Header " + header.getName() + "\t=\t" + header.getValue());
			}
			ServletOutputStream outputStreamClientResponse = servletResponse.getOutputStream();
		
			// The CSS fetch returns null on an I/O error, and the page is then sent with its link
			// tag intact. The replace below is case-sensitive and needs this exact attribute
			// order, so a fetched file may still not be inlined.
			String cssFileContent = getCssFileContent(HtmlContentBuffer);

			
			if (cssFileContent != null)
			{
				String htmlWithCssContent = HtmlContentBuffer
						.toString()
						.replaceAll(
								"<link href=\"[a-zA-Z/]+.css\" rel=\"stylesheet\" type=\"text/css\" title=\"asm style sheet\">",
								"<style type=\"text/css\">" + cssFileContent + "</style>");
				htmlWithCssContent = htmlWithCssContent.replaceAll("/images/", "/asmproxy/");
				printlog(LOG_INFO,htmlWithCssContent);
				HtmlContentBuffer = new StringBuffer(htmlWithCssContent);
			}

			outputStreamClientResponse.print(HtmlContentBuffer.toString());
			// Closing the stream commits and ends the client response.
			outputStreamClientResponse.close();
		}

	}

	/**
	 * Retrieves all of the headers from the servlet request and sets them on
	 * the proxy request
	 *
	 * @param httpServletRequest
	 *            The request object representing the client's request to the
	 *            servlet engine
	 * @param httpMethodProxyRequest
	 *            The request that we are about to send to the proxy host
	 */
	@SuppressWarnings("unchecked")
	private void setProxyRequestHeaders(HttpServletRequest httpServletRequest,
			HttpMethod httpMethodProxyRequest) {
		// Get an Enumeration of all of the header names sent by the client
		Enumeration<String> enumerationOfHeaderNames = httpServletRequest.getHeaderNames();
		printlog(LOG_INFO,"===========================");
		printlog(LOG_INFO,"HTTP Header set for request");
		printlog(LOG_INFO,"===========================");
		while (enumerationOfHeaderNames.hasMoreElements()) {
			String stringHeaderName = enumerationOfHeaderNames.nextElement();
			// Ignore the Content-Length header
			if (stringHeaderName.equalsIgnoreCase(STRING_CONTENT_LENGTH_HEADER_NAME)) {
				continue;
			}
			Enumeration<String> enumerationOfHeaderValues = httpServletRequest
					.getHeaders(stringHeaderName);
			// Some headers, such as Accept-Language can be sent by clients as
			// several headers each with a different value rather than sending
			// the header as a comma separated list.
			// Thus, we get an Enumeration of the header values sent by the
			// client
			while (enumerationOfHeaderValues.hasMoreElements()) {
				String stringHeaderValue = enumerationOfHeaderValues.nextElement();

				if (stringHeaderName.equalsIgnoreCase(STRING_HOST_HEADER_NAME)) {
					// The client's Host names this servlet; the target expects its own name,
					// without a port.
					stringHeaderValue = getProxyHostAndPort();
				}

				if ((stringHeaderName.contains("Cookie") || stringHeaderName.contains("cookie"))
						&& stringHeaderValue.contains(ASM_SESSION)) {
					stringHeaderValue = reOrderCookie(stringHeaderValue);
				}

				Header header = new Header(stringHeaderName, stringHeaderValue);
				// Set the same header on the proxy request
				httpMethodProxyRequest.setRequestHeader(header);
				printlog(LOG_INFO," REQUEST Header " + stringHeaderName + "\t=\t" + stringHeaderValue);
							}
		}
	}

	private String reOrderCookie(String cookie) {
		// Ajdust the cookie to conform to our destination server
		String[] cookies = cookie.split(";");

		StringBuffer reOrderedCookie = new StringBuffer();

		HashMap<String, String> cookieMap = new HashMap<String, String>();
		for (int i = 0; i < cookies.length; i++) {
			String cookiesEntry = cookies[i].trim();
			// Limit 2 keeps '=' inside values. Example: "b=x=y" gives name b and value x=y.
			String[] cookiePair = cookiesEntry.split("=", 2);
			System.out.println("asm: cookiePair length = " + cookiePair.length);
			// There may be cookies with no value
			if (2 == cookiePair.length) {
				// Entries without '=' are dropped, and a repeated name keeps its last value.
				cookieMap.put(cookiePair[0], cookiePair[1]);
			}
		}
		// Add the session cookie first ALWAYS!
		if (cookieMap.get(ASM_SESSION) != null && cookieMap.containsKey(ASM_SESSION)) {
			// Example: "a=1; asm_session=S; b=2" becomes "asm_session=S;a=1;b=2", though the order
			// of a and b follows HashMap iteration and is not fixed. When asm_session is absent as
			// an exact name, the result is empty.
			reOrderedCookie.append("asm_session=" + cookieMap.get(ASM_SESSION));
		}

		Iterator<String> keyIterator = cookieMap.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			// append all cookies in the ASM cookie except asm_session
			if (cookieMap.containsKey(ASM_SESSION) && !key.equalsIgnoreCase(ASM_SESSION)) {
				reOrderedCookie.append(";" + key + "=" + cookieMap.get(key));
			}
		}
		printlog(LOG_INFO,"reOrdered : " + reOrderedCookie.toString());

		return reOrderedCookie.toString();
	}

	private String getProxyURL(HttpServletRequest httpServletRequest) {
		// Set the protocol to HTTPS
		String stringProxyURL = "https://" + getProxyHostAndPort();

		if (ProxyPath != null) {
			stringProxyURL += getProxyPath();
		}
		
		
		String myRequestPathInfo = httpServletRequest.getPathInfo();
		// Path info containing "proxy" anywhere is not forwarded.
		if (myRequestPathInfo != null && !myRequestPathInfo.contains("proxy")) {
			stringProxyURL += myRequestPathInfo;
		}
		
		// Handle the query string
		
		String requestQureyString = httpServletRequest.getQueryString();
		printlog(LOG_INFO,"QUERY STRING " + requestQureyString);
		
		if (requestQureyString != null) {
			String[] queryStringElements = requestQureyString.split("&");
			int j = 0;

			for (int i = 0; i < queryStringElements.length; i++) {
				if (!queryStringElements[i].startsWith(ASMIP + "=")) {
					j++;
					if (j == 1) {
						stringProxyURL += "?";
					}
					if (j > 1) {
						stringProxyURL += "&";

					}

					stringProxyURL += queryStringElements[i];
					printlog(LOG_INFO,"Query String Element " + queryStringElements[i]);
				}
			}
		}
		
		
		printlog(LOG_INFO,stringProxyURL);		

		return stringProxyURL;
	}

	private String getProxyHostAndPort()
	{
		if (this.getProxyPort() == 80)
		{
			return this.getProxyHost();
		}
		else
		{
			return this.getProxyHost();
		}
	}

	private String getProxyHost()
	{
		String[] parts = ProxyHost.split(":");
		String newAddress;
		// Any colon counts as an IPv6 literal. Example: fe80::1 becomes [fe80::1], but host:8443
		// would also be bracketed.
		if(parts.length>1)
		{
			newAddress = "[" + ProxyHost + "]";
		} else
			newAddress = ProxyHost;
		
		return newAddress;
	}

	private boolean setProxyHost(String ipAddress)
	{
		// validate Ip address
		if (validator.isValidTarget(ipAddress))
		{
			// Only validated values replace ProxyHost. A rejected value leaves the previous host
			// in place.
			this.ProxyHost = ipAddress;
			return true;
		}
		else
		{
			return false;
		}

	}

	private int getProxyPort()
	{
		return this.proxyPort;
	}

	private String getProxyPath()
	{
		return this.ProxyPath;
	}

	private void setProxyPath(String ProxyPathNew)
	{
		this.ProxyPath = ProxyPathNew;
	}

	private int getMaxFileUploadSize()
	{
		return MAXFILEUPLOADSIZE;
	}

	private String getCssFileContent(StringBuffer htmlRresource)
	{
		String regex = "href=\"([a-zA-Z/]+.css)\"";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(htmlRresource);
		String cssContent = null;
		if (matcher.find())
		{
			String fileName = matcher.group(1);
			printlog(LOG_INFO,"CSS File Name " + fileName);

			GetMethod getMethodProxyRequest = new GetMethod(HTTPS+"://" +getProxyHost()+fileName);
			HttpClient httpClient = new HttpClient();

			httpClient.getHostConfiguration().setHost(getProxyHost(), getProxyPort(), asmHttps);
			try
			{
				httpClient.executeMethod(getMethodProxyRequest);
				cssContent = getMethodProxyRequest.getResponseBodyAsString();
			}
			catch (HttpException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return cssContent;

		}
		return null;
	}

	private void printlog(byte level, String value)
	{
		// The level is a bit mask tested against debugLevel. With debugLevel 7 all levels print,
		// with 2 only levels 7 and 3 print, and with 0 nothing prints.
		if((level & this.debugLevel)!=0)
			System.out.println(this.logPrefix + value);
	}
	
	// LOG LEVELS
	public static final byte LOG_INFO = 7;
	public static final  byte LOG_ERROR = 3;
	public static final byte LOG_CRITICAL = 1;
	public static final byte LOG_DISABLE = 0;
    private byte debugLevel = LOG_INFO;
	

	private static final long serialVersionUID = 1L;
	private String logPrefix = "Proxy: ";
	/** The name of the HTTP header containing location */
	private static final String STRING_LOCATION_HEADER = "Location";
	/** The name of the HTTP Content-Type header. */
	private static final String STRING_CONTENT_TYPE_HEADER_NAME = "Content-Type";
	/** The name of the HTTP Content-Length header. */
	private static final String STRING_CONTENT_LENGTH_HEADER_NAME = "Content-Length";
	/** The name of the HTTP Host header. */
	private static final String STRING_HOST_HEADER_NAME = "Host";
	/**
	 * The directory to use to temporarily store uploaded files
	 */
	private static final File FILE_UPLOAD_TEMP_DIRECTORY = new File(
			System.getProperty("java.io.tmpdir"));
	/** The host to which we are proxying requests */
	private String ProxyHost;
	/** The port on the proxy host */
	private int proxyPort = 443;
	/** The path to which the request needs to follow , can be empty **/
	private String ProxyPath;
	/**
	 * The maximum size for uploaded files in bytes. Default
	 * 1GB
	 */
	private static final int MAXFILEUPLOADSIZE = 1073741824;
}
