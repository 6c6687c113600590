package standin;

import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stand-in server's plug-in loader: loads the classes of the plug-in's package itself (a fresh
 * copy for each start) and points their System.currentTimeMillis() calls at the server's clock,
 * which moves with the ticks, so `wait 1800` lets half an hour pass for the plug-in.
 */
class PluginClassLoader extends ClassLoader {
    private final String prefix;

    PluginClassLoader(ClassLoader parent, String mainClass) {
        super(parent);
        this.prefix = mainClass.substring(0, mainClass.lastIndexOf('.') + 1);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            // Unlike Bukkit's plug-in loader, which reads classes from the plug-in jar, this one
            // takes them from the parent's class path and sends their System.currentTimeMillis
            // calls to the server's tick-driven clock.
            try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                ClassWriter writer = new ClassWriter(0);
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String method, String desc, String sig, String[] ex) {
                        return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, method, desc, sig, ex)) {
                            @Override
                            public void visitMethodInsn(int op, String owner, String called, String type, boolean itf) {
                                if (owner.equals("java/lang/System") && called.equals("currentTimeMillis")) {
                                    owner = "standin/StandInServer";
                                }
                                super.visitMethodInsn(op, owner, called, type, itf);
                            }
                        };
                    }
                }, 0);
                byte[] bytes = writer.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }
}
