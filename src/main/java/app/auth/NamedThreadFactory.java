/*
 * Creates daemon threads, named by kind: 0 gets the auth network name and any other value gets the
 * stream name. Because they are daemon threads, they do not keep the process alive on their own.
 */
package app.auth;

import java.util.concurrent.ThreadFactory;

/**
 * 工作线程的 ThreadFactory.
 * kind=0: 鉴权网络线程 ,
 * 其他: 聊天流线程.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread;
        switch (kind) {
            case 0:
                thread = new Thread(runnable, "oww-auth-network");
                thread.setDaemon(true);
                return thread;
            default:
                thread = new Thread(runnable, "aichat-stream");
                thread.setDaemon(true);
                return thread;
        }
    }
}
