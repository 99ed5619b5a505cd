/*
 * Wraps one Netty 3 client bootstrap and the channel most recently connected through it. start
 * builds the bootstrap on first use and installs a pipeline whose single handler forwards every
 * channel event to the caller's MessageListener. It then blocks until the connect attempt settles.
 * sendMessage writes raw bytes to the saved channel, closeChannel drops and closes it, and
 * closeTcp also releases Netty's thread pools. After closeTcp, the next start creates a fresh
 * bootstrap.
 */
package com.example.Study.netty;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 与服务器的TCP连接（Netty 3）。收到的数据原样（ChannelBuffer）交给监听器，不做解码。
 */
public class ChatClient {
	private static final String TAG = "ChatClient";
	private ClientBootstrap bootstrap = null;
	/**
	 * volatile because channelConnected writes it on a Netty I/O thread, while sendMessage and
	 * closeChannel read it unsynchronized from other threads.
	 */
	private volatile Channel channel = null;

	public interface MessageListener {
		void onMessageReceived(MessageEvent e);

		void channelConnected();

		void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

		void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e);

		void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);
	}

	/**
	 * Connects and waits for the outcome. A failed connect is reported through
	 * listener.exceptionCaught, as Netty fires it for the channel.
	 */
	public synchronized void start(String host, int port, final MessageListener listener) {
		// Reused across calls and cleared only by closeTcp, so a start after closeTcp builds new
		// thread pools.
		if (bootstrap == null) {
			bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(
					Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
		}
		// Replaced on each start so new channels report to the latest listener; a channel that is
		// already open keeps the pipeline it was created with.
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				return Channels.pipeline(new SimpleChannelHandler() {
					@Override
					public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
						listener.onMessageReceived(e);
					}

					@Override
					public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						// Set here, before the listener sends its login on this channel.
						channel = e.getChannel();
						listener.channelConnected();
					}

					@Override
					public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
						listener.exceptionCaught(ctx, e);
					}

					@Override
					public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
						listener.writeComplete(ctx, e);
					}

					@Override
					public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
						listener.channelDisconnected(ctx, e);
					}
				});
			}
		});
		Log.e(TAG, "连接：" + host + ":" + port);
		// The calling thread is held for the whole connect attempt; the outcome reaches the caller
		// only through the listener callbacks.
		bootstrap.connect(new InetSocketAddress(host, port)).awaitUninterruptibly();
	}

	/** A write on a channel that is no longer connected fails through listener.exceptionCaught. */
	public void sendMessage(byte[] data) {
		// Copied to a local so that a concurrent closeChannel nulling the field between the check
		// and the write cannot cause a NullPointerException.
		Channel ch = channel;
		if (ch == null) {
			Log.e(TAG, "未连接，数据未发送");
			return;
		}
		// wrappedBuffer wraps the array without copying, so the caller's array is what Netty later
		// writes.
		ch.write(ChannelBuffers.wrappedBuffer(data));
	}

	/** 关闭当前连接 */
	public void closeChannel() {
		Channel ch = channel;
		// Cleared before closing, so sendMessage stops using this channel at once.
		channel = null;
		if (ch != null) {
			ch.close();
		}
	}

	/** 关闭连接并释放Netty的线程 */
	public synchronized void closeTcp() {
		closeChannel();
		if (bootstrap != null) {
			// Shuts down the two cached thread pools handed to the channel factory, so this
			// bootstrap cannot be used again.
			bootstrap.releaseExternalResources();
			bootstrap = null;
		}
	}
}
