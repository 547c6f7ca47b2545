// Replacement of the JVRight API for this host, in memory: the routes of the chat, call, history,
// push, billing and recording areas, installed at the end of StubServer's setup.
package tech.talroria.jvright.stub

internal fun StubServer.installModules() {
    installChats()
    installCalls()
    installCloud()
}
