/*
 * Extends WebMagic's HttpClient downloader so a Brotli-encoded body is decoded before the parent
 * builds the Page, letting charset detection and selectors see plain markup.
 */
package com.norvavel.spider.downloader;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.DecompressingEntity;
import org.brotli.dec.BrotliInputStream;

import us.codecraft.webmagic.Page;
import us.codecraft.webmagic.Request;
import us.codecraft.webmagic.Task;
import us.codecraft.webmagic.downloader.HttpClientDownloader;

/**
 * WebMagic's HttpClientDownloader that also decodes responses sent with Content-Encoding: br,
 * which the processors offer (SpiderUtil.acceptEncoding) and HttpClient 4.5 leaves undecoded.
 */
public class AmazonDownloader extends HttpClientDownloader {

	@Override
	protected Page handleResponse(Request request, String charset, HttpResponse httpResponse, Task task) throws IOException {
		Header encoding = httpResponse.getFirstHeader("Content-Encoding");
		// Only the first Content-Encoding header is checked, trimmed and compared without case;
		// other encodings pass through untouched.
		if (encoding != null && "br".equalsIgnoreCase(encoding.getValue().trim())) {
			// The wrapper opens a BrotliInputStream over the raw content when the parent reads the
			// body.
			httpResponse.setEntity(new DecompressingEntity(httpResponse.getEntity(), BrotliInputStream::new));
		}
		return super.handleResponse(request, charset, httpResponse, task);
	}
}
