/*
 * Holds what one heads-up card needs (the system notification, its id, style, target package, card
 * view and the lock-screen and channel policies) together with a Builder that fills it in.
 * HeadsUpManager creates instances through setId, setNotification and build, and after unlock
 * reuses an existing instance through recoverBuilder.
 */
package com.xiaomi.push.headsup;

import android.app.Notification;
import android.content.Context;

import com.xiaomi.push.service.NotificationUtils;

/**
 * 悬浮通知承载的信息
 */
public class HeadsUpNotification {
	/**
	 * 锁屏时丢弃该悬浮消息
	 */
	public static final int MODE_DISCARDED_WHEN_KEYGUARD_LOCKED = 0x01;
	/**
	 * 锁屏时则先作为msg暂存，等待解锁时再利用
	 */
	public static final int MODE_RECOVERED_WHEN_KEYGUARD_UNLOCKED = 0x02;
	/**
	 * 锁屏时则正常弹出系统通知，否则仍旧正常显示成悬浮窗
	 */
	public static final int MODE_STATUSBAR_WHEN_KEYGUARD_LOCKED = 0x03;
	
 	/**
	 * 系统通知对象
	 */
	public Notification n;
	/**
	 * 系统通知ID
	 */
	public int id;
	/**
	 * style类型
	 */
	public int style;
	/**
	 * 悬浮通知视图，只承载视图相关逻辑
	 */
	public AbsCardView contentView;
	/**
	 * 目标包名
	 */
	public String pkgName;
	public int clickStyleButtonIndex = -1;

	/**
	 * 是否抑制提示效果
	 */
	public boolean suppressEffects;
	/**
	 * 是否由已有通知恢复而来
	 */
	public boolean recovered;
	/**
	 * 移除后如何处理，由监听器回调时设置
	 */
	public HeadsUpConstants.ActionAfterRemoved actionAfterRemoved = HeadsUpConstants.ActionAfterRemoved.DidRemoved;

	/**
	 * 锁屏时作何选择
	 */
	public int keyguardLockedMode;
	/**
	 * 若通知渠道关闭，则不允许展示悬浮通知
	 */
	public boolean discardWhenChannelClosed;


	@Override
	public String toString() {
		// Prints pkgName|id|style, the form seen in the manager's log lines.
		return pkgName + "|" + id + "|" + style;
	}

	/**
	 * Private so that instances come only from Builder.
	 */
	private HeadsUpNotification() {
	}

	public static class Builder {
		private HeadsUpNotification mN;
		private Context mContext;

		/**
		 * 构造器
		 * @param context 系统context
		 */
		public Builder(Context context) {
			this(context, null);
		}

		public static Builder recoverBuilder(Context context, HeadsUpNotification source) {
			return new Builder(context, source);
		}

		/**
		 * With a source, the builder edits that same object rather than a copy and flags it
		 * recovered, so its view and the policies set earlier carry over.
		 */
		private Builder(Context context, HeadsUpNotification source) {
			mContext = context;
			if (source == null) {
				mN = new HeadsUpNotification();
			} else {
				mN = source;
				mN.recovered = true;
			}
		}

		/**
		 * Returns the same object on every call instead of a new one, adding a DefaultCardView
		 * only when no view was set.
		 */
		HeadsUpNotification build() {
			if (mN.contentView == null) {
				mN.contentView = new DefaultCardView(mContext);
			}

			return mN;
		}

		/**
		 * pkgName and style are derived from the notification, so headsup_style must already be in
		 * its extras; otherwise resolveHeadsUpStyle falls back to -1.
		 */
		Builder setNotification(Notification n) {
			mN.n = n;
			mN.pkgName = NotificationUtils.getTargetPackage(n);
			mN.style = HeadsUpUtils.resolveHeadsUpStyle(n);
			return this;
		}

		Builder setId(int id) {
			mN.id = id;
			return this;
		}

		public Builder setSuppressEffects(boolean suppressEffects) {
			mN.suppressEffects = suppressEffects;
			return this;
		}

		/**
		 * 为true的情况下，若通知渠道关闭则丢弃掉
		 * @param b 开关
		 */
		public Builder setDiscardWhenChannelClosed(boolean b) {
			mN.discardWhenChannelClosed = b;
			return this;
		}
		
		/**
		 * 锁屏后该消息如何处理
		 * @param mode 处理模式
		 */
		public Builder setKeyguardLockedMode(int mode) {
			mN.keyguardLockedMode = mode;
			return this;
		}
		
		public Builder setContentView(AbsCardView contentView) {
			mN.contentView = contentView;
			return this;
		}
	}

}
